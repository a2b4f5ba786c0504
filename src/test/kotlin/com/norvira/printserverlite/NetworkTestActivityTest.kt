/*
 * Runs the network test screen opened from MainActivity's button, with a gateway set on the Wi-Fi
 * shadow. The screen must list 12 addresses and detect the device and public IPs; Start and then
 * Retest must each end with 6 of 12 succeeding, and the row results, counters, summary and toast
 * are checked against that. Rows are read by binding a new view holder for each position, so rows
 * that are not attached are checked too.
 */
package com.norvira.printserverlite

import android.content.Intent
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NetworkTestActivityTest : AppTestBase() {

    @Test
    fun runsEachAddressThroughTheStandInsAndSumsUp() {
        // The router refuses this gateway like every address off this machine: its row fails.
        shadowOf(app.getSystemService(WifiManager::class.java)).setDhcpInfo(DhcpInfo().apply { gateway = 0x0101A8C0 })
        AppPrefs.saveOutlet(app, "N1")
        val main = launch(Intent(app, MainActivity::class.java))
        main.findViewById<Button>(R.id.btnNetworkTest).performClick()
        val screen = launch(shadowOf(main).nextStartedActivity)
        fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerViewTests)
        val adapter = list.adapter!!
        fun rows() = (0 until adapter.itemCount).map { position ->
            adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, position) }.itemView.let(::screenTexts)
        }

        // Waits until all 12 rows exist and the public IP has left its placeholder.
        idleUntil(15) { adapter.itemCount == 12 && text(R.id.textPublicIp) != "Detecting…" }
        assertTrue(text(R.id.textDeviceIp) != "Detecting…")
        // The public-IP stand-in answers the address it sees: the router's, on loopback.
        assertEquals("127.0.0.1", text(R.id.textPublicIp))
        // Before any run the gateway row is first and still PENDING.
        assertEquals(listOf("Gateway (router) - 192.168.1.1", "PENDING"), rows()[0])

        for (button in listOf(R.id.buttonStartTest, R.id.buttonRetest)) {
            screen.findViewById<Button>(button).performClick()
            val retest = screen.findViewById<Button>(R.id.buttonRetest)
            // A run is complete once Retest is visible and enabled; the same toast after both runs
            // shows that a retest counts afresh instead of adding to the first total.
            idleUntil(30) { retest.visibility == View.VISIBLE && retest.isEnabled }
            assertEquals("Test complete: 6 of 12 succeeded", ShadowToast.getTextOfLatestToast())
        }
        // The vendor hosts are served by the HTTPS stand-in; the router refuses the others.
        val refused = "SOCKS: Connection not allowed by ruleset"
        // Order matters: the gateway first, then six successes, then five refusals.
        assertEquals(listOf(refused) + List(6) { "SUCCESS" } + List(5) { refused }, rows().map { it[1] })
        // Every row, success or refusal, shows a time ending in ms.
        assertTrue(rows().all { it[2].endsWith("ms") })
        assertEquals("6", text(R.id.textSuccessCount))
        assertEquals("6", text(R.id.textFailedCount))
        // 6 of 12 gives 50%.
        assertEquals("6 / 12 (50%)", text(R.id.textSuccessInfo))

        screen.findViewById<Button>(R.id.buttonBack).performClick()
        assertTrue(screen.isFinishing)
    }
}
