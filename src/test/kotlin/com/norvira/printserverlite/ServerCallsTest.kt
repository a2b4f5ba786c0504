package com.norvira.printserverlite

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandIns
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class ServerCallsTest : AppTestBase() {

    private val api get() = StandIns.api

    /**
     * Finds the first received batch that has a log line whose message contains the marker, or
     * null.
     */
    private fun batchWith(marker: String) = api.logBatches.map(::JSONObject).firstOrNull { batch ->
        val logs = batch.getJSONArray("logs")
        (0 until logs.length()).any { marker in logs.getJSONObject(it).getString("message") }
    }

    /**
     * single() fails the test unless exactly one RemoteLoggingTree is planted.
     */
    private fun remoteTree() = Timber.forest().filterIsInstance<RemoteLoggingTree>().single()

    @Test
    fun logLinesReachTheLogServerWithTheirMetadata() {
        Config.currentOutlet = "L1"
        Timber.i("remote marker one")
        remoteTree().flush()
        val batch = batchWith("remote marker one")!!
        val metadata = batch.getJSONObject("metadata")
        assertEquals("L1", metadata.getString("outlet"))
        assertEquals("PrintServerLite", metadata.getString("app"))
        assertTrue(metadata.has("android_id") && metadata.has("device") && metadata.has("version"))
        val line = batch.getJSONArray("logs").getJSONObject(0)
        assertEquals("INFO", line.getString("level"))

        Config.currentOutlet = null
        Timber.w("remote marker periodic")
        // Without an explicit flush the line arrives through the tree's periodic send, waited for
        // up to 20 seconds; with no outlet set, its metadata has no outlet key.
        idleUntil(20) { batchWith("remote marker periodic") != null }
        assertFalse(batchWith("remote marker periodic")!!.getJSONObject("metadata").has("outlet"))
    }

    @Test
    fun aFailingLogServerLosesTheBatchAndTheCrashHandlerFlushes() {
        api.failWith = 500
        Timber.i("remote marker lost")
        remoteTree().flush()
        api.failWith = null
        // Calling the default handler directly stands in for a crash; the fatal line must then
        // arrive at ERROR level with the stack trace, without a flush.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val crash = batchWith("FATAL: Uncaught exception")!!.getJSONArray("logs").getJSONObject(0)
        assertEquals("ERROR", crash.getString("level"))
        assertTrue("boom" in crash.getString("stacktrace"))
        // The batch answered with 500 is not sent again once the server recovers: it is lost.
        assertTrue(batchWith("remote marker lost") == null)
    }

    @Test
    fun outletListIsTheServersListOrEmptyOnAnyFailure() = runBlocking {
        assertEquals(listOf("S001", "S002", "S003"), OutletRepository.fetchOutlets())
        api.failWith = 500
        assertEquals(emptyList<String>(), OutletRepository.fetchOutlets())
        api.failWith = null
        val accounts = api.accounts
        // With only blank-outlet accounts the server answers status fail, which must also give an
        // empty list; the finally restores the accounts for later tests.
        api.accounts = accounts.filter { it.outlets.isBlank() }
        try {
            assertEquals(emptyList<String>(), OutletRepository.fetchOutlets())
        } finally {
            api.accounts = accounts
        }
    }

    @Test
    fun startingTheQueueSendsTheDiagnosticOnlyWithAnOutlet() {
        val before = api.diagnostics.size
        val unset = PrintQueueManager(app).apply { start() }
        idleUntil { LogBridge.isListening.value == true }
        unset.stop()
        // A manager without an outlet still starts listening but sends no diagnostic.
        assertEquals(before, api.diagnostics.size)

        Config.currentOutlet = "D1"
        val manager = PrintQueueManager(app).apply { start() }
        idleUntil { "D1" in api.diagnostics }
        manager.stop()
        // The outlet-bearing start sends exactly one diagnostic, for D1.
        assertEquals(before + 1, api.diagnostics.size)
    }
}
