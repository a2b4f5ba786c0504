/*
 * Collects Timber log calls at or above minPriority into a shared synchronized buffer and posts
 * them to remoteUrl as JSON batches over HTTP. Entries leave the buffer by three paths: an upload
 * launched once the buffer holds 50, a coroutine loop started in init that uploads every 10
 * seconds, and the public flush(), which sends on the caller's thread. Each path copies and clears
 * the buffer under its lock before sending, so a given entry goes into only one batch.
 * sendToRemote adds device and app metadata to every batch and only logs failures.
 */
package com.norvira.printserverlite

import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * Custom Timber Tree that batches logs and sends them to a remote server.
 * Enables remote debugging of the Print Server Lite app.
 * 
 * Usage:
 *   val tree = RemoteLoggingTree(context, "https://logs.example/log/")
 *   Timber.plant(tree)
 */
class RemoteLoggingTree(
    private val context: android.content.Context,
    private var remoteUrl: String = DEFAULT_REMOTE_URL
) : Timber.DebugTree() {

    companion object {
        private const val DEFAULT_REMOTE_URL = "https://logs.example/androidposprinterserver/litev1/log/"
        /**
         * Checked after each add, so a batch can hold more than 50 entries if more adds land
         * before the launched upload takes its copy.
         */
        private const val BATCH_SIZE = 50
        private const val FLUSH_INTERVAL_MS = 10000L // 10 seconds
    }

    /**
     * SupervisorJob keeps one failing child from cancelling the periodic loop or other uploads,
     * and the IO dispatcher carries the blocking network calls.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Volatile so a change made on one thread is seen by log calls on others. With Log.DEBUG (3),
     * a VERBOSE (2) call is dropped.
     */
    @Volatile
    var minPriority = Log.DEBUG
    private val buffer = Collections.synchronizedList(mutableListOf<LogEntry>())
    
    // Cache device info
    private val androidId: String by lazy {
        // Resolved on first upload and reused afterwards; a null lookup becomes "unknown".
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
    }
    private val appVersion: String by lazy {
        getAppVersionInternal()
    }
    /**
     * Read once, when the tree is constructed.
     */
    private val deviceModel: String = "${Build.MANUFACTURER} ${Build.MODEL}"
    private val osVersion: String = Build.VERSION.RELEASE

    data class LogEntry(
        val priority: Int,
        val tag: String?,
        val message: String,
        val stackTrace: String,
        val timestamp: Long
    )

    init {
        /**
         * The loop lives as long as scope, and nothing in this class cancels it.
         */
        startPeriodicFlush()
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (priority < minPriority) return

        // A log call without a throwable gets an empty string, so every JSON entry still carries a
        // stacktrace key.
        val stackTrace = t?.let { Log.getStackTraceString(it) } ?: ""
        val entry = LogEntry(
            priority = priority,
            tag = tag,
            message = message,
            stackTrace = stackTrace,
            timestamp = System.currentTimeMillis()
        )

        buffer.add(entry)

        // Flush if buffer is full
        if (buffer.size >= BATCH_SIZE) {
            // The upload runs on the IO scope, so the thread that logged never waits on the
            // network.
            scope.launch { uploadBuffer() }
        }
    }

    private fun startPeriodicFlush() {
        scope.launch {
            // Ends only when scope is cancelled; until then, an empty buffer just skips that
            // round.
            while (isActive) {
                kotlinx.coroutines.delay(FLUSH_INTERVAL_MS)
                if (buffer.isNotEmpty()) {
                    uploadBuffer()
                }
            }
        }
    }

    private suspend fun uploadBuffer() {
        val toSend: List<LogEntry>
        synchronized(buffer) {
            // This return leaves uploadBuffer itself. It is needed because a size-triggered upload
            // and the periodic one can race, and the later one then finds nothing to send.
            if (buffer.isEmpty()) return
            toSend = buffer.toList()
            buffer.clear()
        }

        sendToRemote(toSend)
    }

    /**
     * Manually flush remaining logs on the calling thread.
     */
    fun flush() {
        val toSend: List<LogEntry>
        synchronized(buffer) {
            // Same copy-and-clear as uploadBuffer, but the send below runs synchronously on
            // whatever thread calls flush.
            if (buffer.isEmpty()) return
            toSend = buffer.toList()
            buffer.clear()
        }

        try {
            sendToRemote(toSend)
        } catch (e: Exception) {
            Log.e("RemoteLoggingTree", "Failed to flush: ${e.message}")
        }
    }

    /**
     * Opens a new connection per batch and posts one object with a "metadata" object and a "logs"
     * array, one element per entry in buffer order.
     */
    private fun sendToRemote(entries: List<LogEntry>) {
        var connection: HttpURLConnection? = null
        try {
            val url = URL(remoteUrl)
            connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "POST"
                // Both timeouts are 15 seconds, so one batch can block its thread for up to about
                // 30 seconds.
                connectTimeout = 15000
                readTimeout = 15000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
            }

            // Build JSON payload with metadata
            val payload = JSONObject().apply {
                put("metadata", JSONObject().apply {
                    put("android_id", androidId)
                    put("version", appVersion)
                    put("device", deviceModel)
                    put("os_version", osVersion)
                    put("app", "PrintServerLite")
                    // Add Outlet to metadata if available
                    Config.currentOutlet?.let {
                        // The key is omitted while no outlet is set.
                        put("outlet", it)
                    }
                })
                put("logs", JSONArray().apply {
                    entries.forEach { entry ->
                        put(JSONObject().apply {
                            put("level", getLevelString(entry.priority))
                            // A null tag is sent as "App".
                            put("tag", entry.tag ?: "App")
                            put("message", entry.message)
                            put("stacktrace", entry.stackTrace)
                            put("timestamp", entry.timestamp)
                        })
                    }
                })
            }

            // use closes the writer and the connection's output stream. The body has to be written
            // before responseCode is read, because reading it completes the request.
            OutputStreamWriter(connection.outputStream).use { writer ->
                writer.write(payload.toString())
                writer.flush()
            }

            val responseCode = connection.responseCode
            // Only 200 counts as success, so a 201 or 204 reply is also logged as a failure.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // Failed batches are not re-added to the buffer
                Log.e("RemoteLoggingTree", "Failed to send batch: HTTP $responseCode")
            }
        } catch (e: Exception) {
            // Failed batches are not re-added to the buffer
            Log.e("RemoteLoggingTree", "Error sending batch: ${e.message}")
        } finally {
            // Runs on success and on every error path, releasing the connection once it was
            // opened.
            connection?.disconnect()
        }
    }

    /**
     * Get app version using PackageInfoFlags.of(0) for API 33+ compatibility.
     */
    private fun getAppVersionInternal(): String {
        // Any failure of the package lookup, or a null versionName, yields "unknown".
        return try {
            // TIRAMISU is API 33, where getPackageInfo takes PackageInfoFlags instead of an int.
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            packageInfo.versionName ?: "unknown"
        } catch (e: Exception) {
            "unknown"
        }
    }

    /**
     * Maps android.util.Log priority constants to names; any other value becomes "UNKNOWN".
     */
    private fun getLevelString(priority: Int): String {
        return when (priority) {
            Log.VERBOSE -> "VERBOSE"
            Log.DEBUG -> "DEBUG"
            Log.INFO -> "INFO"
            Log.WARN -> "WARN"
            Log.ERROR -> "ERROR"
            Log.ASSERT -> "ASSERT"
            else -> "UNKNOWN"
        }
    }
}
