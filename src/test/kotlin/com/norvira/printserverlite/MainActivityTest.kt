/*
 * Tests MainActivity's behaviour. With a saved outlet it shows the outlet, reaches the listening
 * status, starts AlertOverlayService and asks for overlay permission; without one it redirects to
 * login. LogBridge log lines and job updates must fill their lists, and the change-outlet, volume
 * and exit buttons are checked for their effects on prefs, Config, the queue field and the
 * service. openMain saves the outlet before launching, since onCreate reads it from AppPrefs.
 */
package com.norvira.printserverlite

import android.content.Intent
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTestBase() {

    private fun openMain(outlet: String): MainActivity {
        AppPrefs.saveOutlet(app, outlet)
        return launch(Intent(app, MainActivity::class.java)) as MainActivity
    }

    private fun rowTexts(activity: MainActivity, list: Int) =
        activity.findViewById<RecyclerView>(list).let { rv -> (0 until rv.childCount).flatMap { screenTexts(rv.getChildAt(it)) } }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun showsTheSavedOutletStartsTheQueueAndTheAlertService() {
        val main = openMain("M1")
        assertEquals("M1", Config.currentOutlet)
        assertEquals("Outlet: M1", main.findViewById<TextView>(R.id.outletNameText).text.toString())
        // Polls because the status text changes only when LogBridge reports listening.
        idleUntil { main.findViewById<TextView>(R.id.statusText).text == main.getString(R.string.status_listening) }
        assertEquals(AlertOverlayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // No overlay permission yet: the dialog leads to the system's overlay permission screen.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).nextStartedActivity.action)
    }

    @Test
    fun withoutASavedOutletGoesToLogin() {
        val main = launch(Intent(app, MainActivity::class.java))
        // onCreate finishes at once, before any layout is set.
        assertTrue(main.isFinishing)
        assertEquals(LoginMethodActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun logLinesAndJobStatusesFromLogBridgeFillTheirLists() {
        val main = openMain("M2")
        Timber.i("hello from the log")
        val job = PrintJob("doc-m2", "M2", "WAIT", "127.0.0.1:9", "Bar", "QQ==", "", "", "R-M2", "Order 7")
        // The status shown comes from the DONE passed here, not from the WAIT inside the job.
        LogBridge.updateJobStatus(job, "DONE")
        // Rows appear only after the adapter's diff and a layout pass, so the test polls.
        idleUntil { rowTexts(main, R.id.jobRecyclerView).contains("ID: R-M2") }
        // The printer column joins name and address, and a DONE job row offers Reprint.
        assertTrue(rowTexts(main, R.id.jobRecyclerView).containsAll(listOf("Bar (127.0.0.1:9)", "Order 7", "Reprint")))
        val logs = main.findViewById<RecyclerView>(R.id.logRecyclerView).adapter as LogAdapter
        // Timber lines reach the log list because LogBridge is planted as a Timber tree.
        idleUntil { logs.currentList.any { it.message == "hello from the log" } }
    }

    @Test
    fun changeOutletClearsItAndReturnsToLogin() {
        val main = openMain("M3")
        main.findViewById<Button>(R.id.btnReselectOutlet).performClick()
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { main.isFinishing }
        assertNull(AppPrefs.getOutlet(app))
        assertNull(Config.currentOutlet)
        // stopQueue has cleared the manager.
        assertNull(main.printQueueManager)
        assertEquals(LoginMethodActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun aPickedVolumeLevelIsSaved() {
        val main = openMain("M4")
        main.findViewById<Button>(R.id.btnVolume).performClick()
        val list = latestDialog().listView
        assertEquals("Off", list.adapter.getItem(0))
        // Position 3 of volumeLevels is 0.5f, so that is the value that must be saved.
        list.performItemClick(list.getChildAt(3), 3, list.getItemIdAtPosition(3))
        idleUntil { AppPrefs.getVolume(app) == 0.5f }
    }

    @Test
    fun exitStopsTheQueueAndTheAlertService() {
        val main = openMain("M5")
        main.findViewById<Button>(R.id.btnExit).performClick()
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { main.isFinishing }
        assertNull(main.printQueueManager)
        // nextStoppedService records the stopService call made by the exit handler.
        assertEquals(AlertOverlayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
