package com.norvira.printserverlite

import com.norvira.printserverlite.PointOfSale.doc
import com.norvira.printserverlite.PointOfSale.printed
import com.norvira.printserverlite.PointOfSale.putJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandIns

@RunWith(RobolectricTestRunner::class)
class PrintRulesTest : AppTestBase() {

    /**
     * Reads the stored document back and parses it; the !! fails the test at once when parsing
     * gives null.
     */
    private fun job(id: String) = PrintJob.fromDocument(doc(id))!!

    @Test
    fun fromDocumentSkipsJobsWithoutPrinterOrContent() {
        // Each extra pair overrides one field of putJob's default job, so a null printer address,
        // blank content and a null ref_id are tried one at a time.
        putJob("r-no-printer", "R", "x", "dstprinter_ip" to null)
        putJob("r-blank-content", "R", "x", "printcontent" to " ")
        putJob("r-no-ref", "R", "x", "ref_id" to null)
        assertNull(PrintJob.fromDocument(doc("r-no-printer")))
        assertNull(PrintJob.fromDocument(doc("r-blank-content")))
        // A null ref_id still gives a job, and ref_id then reads as the document id.
        assertEquals("r-no-ref", job("r-no-ref").ref_id)
    }

    @Test
    fun parseAddressFallsBackToPort9100() {
        fun address(ip: String) = PrintJob("d", "o", "WAIT", ip, "", "", "", "", "", "").parseAddress()
        assertEquals("printer.local" to 9200, address("printer.local:9200"))
        assertEquals("printer.local" to 9100, address("printer.local"))
        // A port that is not a number falls back to 9100, as a missing one does.
        assertEquals("printer.local" to 9100, address("printer.local:abc"))
    }

    @Test
    fun claimTakesWaitAndOwnJobsButNotAnotherDevicesOrFinishedOnes() = runTest {
        val manager = PrintQueueManager(app)
        // PointOfSale.deviceId is this device's ANDROID_ID, so this PROCESSING job counts as
        // claimed here and is printed through to DONE.
        putJob("r-own", "R", "own claim", "status" to "PROCESSING", "claimed_by" to PointOfSale.deviceId)
        putJob("r-other", "R", "other claim", "status" to "RETRY", "claimed_by" to "tablet-7")
        putJob("r-done", "R", "already done", "status" to "DONE")
        for (id in listOf("r-own", "r-other", "r-done")) manager.processJob(job(id))

        assertEquals("DONE", doc("r-own").getString("status"))
        assertTrue(printed("own claim"))
        // The other device's claim is left untouched: its status and claimed_by stay as stored.
        assertEquals("RETRY", doc("r-other").getString("status"))
        assertEquals("tablet-7", doc("r-other").getString("claimed_by"))
        assertFalse(printed("other claim") || printed("already done"))
        idle()
        val jobs = LogBridge.jobList.value!!.associateBy { it.documentId }
        // The list still shows the other device's job, as CLAIMED with that device's id, while the
        // DONE job is not listed at all.
        assertEquals("CLAIMED", jobs.getValue("r-other").status)
        assertEquals("tablet-7", jobs.getValue("r-other").claimedBy)
        assertFalse("r-done" in jobs)

        // Given up on the other device and put back to WAIT, the job is queued again and taken here.
        putJob("r-given-up", "R", "given up there", "status" to "RETRY", "claimed_by" to "tablet-7",
            "submit_datetime_utc" to PointOfSale.utc(60))
        // The live manager below is started for outlet R, the outlet of the job just put in.
        Config.currentOutlet = "R"
        val live = PrintQueueManager(app).also { it.start() }
        idleUntil { LogBridge.jobList.value!!.any { it.documentId == "r-given-up" && it.status == "CLAIMED" } }
        // The job goes to ERROR and then back to WAIT; after WAIT the test expects this device to
        // take and print it within 15 seconds.
        PointOfSale.db.collection("printq").document("r-given-up").update("status", "ERROR")
        idle()
        PointOfSale.db.collection("printq").document("r-given-up").update("status", "WAIT")
        idleUntil(15) { doc("r-given-up").getString("status") == "DONE" }
        assertTrue(printed("given up there"))
        live.stop()
    }

    @Test
    fun stoppingMidPrintFreesThePrinterForTheNextJob() = runTest {
        StandIns.printer.switchOff()
        putJob("r-stopped", "R", "stopped mid print")
        val run = launch { PrintQueueManager(app).processJob(job("r-stopped")) }
        // runCurrent lets the launched job run until it suspends with the printer switched off,
        // and cancel stops it there.
        runCurrent()
        run.cancel()
        advanceUntilIdle()
        // Cancelled while the status callback runs, just after the printer's lock is taken.
        val inCallback = launch { PrintEngine().printWithRetry(job("r-stopped")) { _, _ -> awaitCancellation() } }
        runCurrent()
        inCallback.cancel()
        StandIns.printer.switchOn()
        putJob("r-next", "R", "next job")
        // Both cancelled runs used the same printer address; this job ending DONE shows that
        // neither still holds the printer.
        PrintQueueManager(app).processJob(job("r-next"))
        assertEquals("DONE", doc("r-next").getString("status"))
    }

    @Test
    fun jobListKeepsNewestFirstAndFiftyJobs() {
        fun update(n: Int, status: String) =
            LogBridge.updateJobStatus(PrintJob("j$n", "o", "WAIT", "p", "P", "x", "", "", "R$n", "Order #$n -- Table!"), status)
        // Jobs j1 to j51 go in; keeping the newest fifty drops j1, so j51 leads and j2 comes last.
        for (n in 1..51) update(n, "WAITING")
        // Updating j40 again changes its entry in place: the size stays 50.
        update(40, "DONE")
        idle()
        val jobs = LogBridge.jobList.value!!
        assertEquals(50, jobs.size)
        assertEquals(listOf("j51", "j50"), jobs.take(2).map { it.documentId })
        assertEquals("j2", jobs.last().documentId)
        assertEquals("DONE", jobs.first { it.documentId == "j40" }.status)
        // '#', '--' and '!' are dropped and the spaces left between words collapse to one, so
        // 'Order #40 -- Table!' reads 'Order 40 Table'.
        assertEquals("Order 40 Table", jobs.first { it.documentId == "j40" }.description)
    }

    @Test
    fun printerFailedCountFollowsItsFailedJobs() {
        fun failed() = LogBridge.printerList.value!!.single().failedCount
        LogBridge.updatePrinter("p", "P", "ERROR", true, "R1")
        LogBridge.updatePrinter("p", "P", "ERROR", true, "R2")
        LogBridge.updatePrinter("p", "P", "ERROR", true)
        idle()
        // The count follows the refs reported as failing: R1 and R2 give 2, and an ERROR without a
        // ref adds nothing.
        assertEquals(2, failed())
        LogBridge.updatePrinter("p", "P", "PROCESSING", false, "R1")
        idle()
        // A non-failed update for R1 takes that ref out: 2 becomes 1.
        assertEquals(1, failed())
        LogBridge.updatePrinter("p", "P", "SUCCESS")
        idle()
        // SUCCESS without a ref clears the count to 0.
        assertEquals(0, failed())
    }
}
