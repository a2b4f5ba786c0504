/*
 * Exercises PrintQueueManager through MainActivity using PointOfSale's job documents and the
 * StandIns printer. Backlog, recovered and live jobs of the open outlet are printed and marked
 * DONE while another outlet's job stays WAIT. A switched-off printer drives two jobs through
 * retries to ERROR, raising the retry and error overlay windows and one alert sound, and both jobs
 * are then reprinted from the job row and the printer row. A volume of zero creates no media
 * player. Job state is read back from the documents and UI state from the screen, the overlay
 * windows and LogBridge.
 */
package com.norvira.printserverlite

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.norvira.printserverlite.PointOfSale.doc
import com.norvira.printserverlite.PointOfSale.printed
import com.norvira.printserverlite.PointOfSale.putJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlin.time.Duration.Companion.seconds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowWindowManagerImpl
import standin.StandIns

@RunWith(RobolectricTestRunner::class)
class PrintQueueTest : AppTestBase() {

    private fun openMain(outlet: String): MainActivity {
        AppPrefs.saveOutlet(app, outlet)
        return launch(Intent(app, MainActivity::class.java)) as MainActivity
    }

    private fun statusOf(id: String) = doc(id).getString("status")

    private fun stats(main: MainActivity) = main.findViewById<TextView>(R.id.statsText).text.toString()

    /** Clicks [button] in the row of [list] that shows [text], then confirms the dialog it opens. */
    private fun clickRowAndConfirm(main: MainActivity, list: Int, text: String, button: Int? = null) {
        val rv = main.findViewById<RecyclerView>(list)
        // Waits until a row showing text is attached, then clicks that row or its button and
        // confirms the dialog it opens.
        idleUntil { (0 until rv.childCount).any { text in screenTexts(rv.getChildAt(it)) } }
        val row = (0 until rv.childCount).map { rv.getChildAt(it) }.first { text in screenTexts(it) }
        (if (button == null) row else row.findViewById<View>(button)).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun backlogAndLiveJobsAreClaimedPrintedAndRecorded() {
        putJob("q1-backlog", "Q1", "backlog receipt")
        // Already PRINTING and claimed by this device before the screen opens; it must still end
        // DONE.
        putJob("q1-recover", "Q1", "recovered receipt", "status" to "PRINTING", "claimed_by" to PointOfSale.deviceId)
        // Outlet Q9 is never opened, so this job must stay untouched.
        putJob("q1-elsewhere", "Q9", "other outlet receipt")
        val main = openMain("Q1")
        val seen = mutableListOf<String>()
        // Records each distinct status the live job shows in LogBridge, skipping repeats, so the
        // sequence can be compared at the end.
        LogBridge.jobList.observeForever { jobs -> jobs.find { it.documentId == "q1-live" }?.let { if (seen.lastOrNull() != it.status) seen.add(it.status) } }

        idleUntil(15) { statusOf("q1-backlog") == "DONE" && statusOf("q1-recover") == "DONE" }
        // Written only after the backlog is done, so the running queue has to pick it up live.
        putJob("q1-live", "Q1", "live receipt")
        idleUntil(15) { statusOf("q1-live") == "DONE" && seen.lastOrNull() == "DONE" }

        assertTrue(printed("backlog receipt") && printed("recovered receipt") && printed("live receipt"))
        val live = doc("q1-live")
        assertEquals(PointOfSale.deviceId, live.getString("claimed_by"))
        assertNotNull(live.getString("claimed_at"))
        assertNotNull(live.getString("print_datetime"))
        assertNotNull(live.getString("print_datetime_utc"))
        assertNotNull(live.getString("print_datetime_timezone"))
        // Each status from WAITING to DONE was posted, in order.
        assertEquals(listOf("WAITING", "PROCESSING", "PRINTING", "DONE"), seen)
        idleUntil { LogBridge.logEntries.value!!.any { it.message.startsWith("✅ Done: REF-q1-live Kitchen") } }

        assertEquals("WAIT", statusOf("q1-elsewhere"))
        assertFalse(printed("other outlet receipt"))

        // Three jobs printed: backlog, recovered and live.
        idleUntil { stats(main) == "Processed: 3  Errors: 0" }
        val printers = main.findViewById<RecyclerView>(R.id.printerRecyclerView)
        // The row follows the last SUCCESS post and the list's background diff.
        idleUntil { printers.childCount == 1 && "SUCCESS" in screenTexts(printers.getChildAt(0)) }
        // The row shows the name, the address with the StandIns port, and the status.
        assertEquals(listOf("Kitchen", "127.0.0.1:${StandIns.printer.port}", "SUCCESS"), screenTexts(printers.getChildAt(0)))
    }

    @Test
    fun failingPrinterRetriesThenErrorsRaisesTheAlertAndJobsReprint() {
        AppPrefs.saveVolume(app, 0.5f)
        val players = mutableListOf<ShadowMediaPlayer>()
        // Every created player reports 200 ms of media ready with no delay, and the listener
        // collects each player for the sound checks.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        val main = openMain("Q2")
        val manager = main.printQueueManager!!
        val overlay = createOverlayService()
        // window(id) returns the first overlay view added through the window manager that contains
        // id, or null.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(overlay.getSystemService(Context.WINDOW_SERVICE))
        fun window(id: Int) = windows.views.firstOrNull { it.findViewById<View>(id) != null }

        StandIns.printer.switchOff()
        // The backoff runs on coroutine test time; the app's own threads and the main looper run for real.
        for (id in listOf("q2-a", "q2-b")) runTest(timeout = 60.seconds) {
            // Stored as ERROR and handed straight to processJob below.
            putJob(id, "Q2", "receipt $id", "status" to "ERROR", "submit_datetime_utc" to PointOfSale.utc(60))
            val job = PrintJob.fromDocument(doc(id))!!
            // Marked as seen before processing, so the RETRY write below finds the job already in
            // seenJobs.
            manager.seenJobs.add(id)
            val run = launch { manager.processJob(job) }
            // Runs processJob until its first suspension; by then attempt 1 has failed and the
            // retry window is shown.
            runCurrent()
            idleUntil { window(R.id.retry_message) != null }
            assertEquals("⚠️ Printer 127.0.0.1 failed (Attempt 1/3). Retrying...",
                window(R.id.retry_message)!!.findViewById<TextView>(R.id.retry_message).text.toString())
            advanceTimeBy(5_001)
            idle() // the listener sees the RETRY write while the job is still in seenJobs, as it would live
            assertEquals("RETRY", statusOf(id))
            assertEquals(1, doc(id).get("retry_count"))
            // Runs the remaining delays; the job ends ERROR with retry_count 4 and a non-empty
            // error_message.
            advanceUntilIdle()
            run.join()
            assertEquals("ERROR", statusOf(id))
            assertEquals(4, doc(id).get("retry_count"))
            assertTrue(doc(id).getString("error_message")!!.isNotEmpty())
        }

        // The retry window is gone and a single error list window remains.
        idleUntil { window(R.id.error_list_container) != null && window(R.id.retry_message) == null }
        val errorRows = screenTexts(window(R.id.error_list_container)!!.findViewById(R.id.error_list_container))
        assertEquals("Kitchen", errorRows[0])
        // AlertManager keeps one error per ip, so two failures on the same printer leave a single
        // entry naming the later job.
        assertEquals("Job ID: REF-q2-b", errorRows.last())
        // Two errors produced one player, at the saved volume of 0.5.
        assertEquals(1, players.size)
        assertEquals(0.5f, players[0].leftVolume)
        idleUntil { stats(main) == "Processed: 0  Errors: 2" }
        window(R.id.btn_dismiss)!!.findViewById<Button>(R.id.btn_dismiss).performClick()
        idleUntil { window(R.id.error_list_container) == null }

        StandIns.printer.switchOn()
        // Reprinting from the job row resets only q2-a; q2-b stays ERROR.
        clickRowAndConfirm(main, R.id.jobRecyclerView, "ID: REF-q2-a", R.id.btnReprint)
        idleUntil(15) { statusOf("q2-a") == "DONE" }
        assertTrue(printed("receipt q2-a"))
        assertEquals("ERROR", statusOf("q2-b"))

        // Tapping the printer row reprints its remaining failed job, q2-b, shown as "Failed: 1".
        clickRowAndConfirm(main, R.id.printerRecyclerView, "Failed: 1")
        idleUntil(15) { statusOf("q2-b") == "DONE" }
        assertTrue(printed("receipt q2-b"))
    }

    @Test
    fun noAlertSoundAtVolumeZero() {
        AppPrefs.saveVolume(app, 0f)
        var created = 0
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        ShadowMediaPlayer.setCreateListener { _, _ -> created++ }
        createOverlayService()
        // With volume 0, adding an error must create no MediaPlayer.
        AlertManager.addError("127.0.0.1:1", "Bar", "refused", "R-1")
        idle()
        assertEquals(0, created)
    }
}
