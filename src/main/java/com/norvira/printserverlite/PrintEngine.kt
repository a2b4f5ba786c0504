package com.norvira.printserverlite

import android.util.Base64
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import timber.log.Timber

class PrintEngine {

    companion object {
        private const val MAX_RETRIES = 3  // 3 retries, 4 attempts in total
        private const val CONNECT_TIMEOUT_MS = 10000   // 10s
        private const val READ_TIMEOUT_MS = 15000      // 15s — socket read timeout; waitForEof narrows it to 5s
        private const val SEND_BUFFER_SIZE = 1024      // 1 KB
        private const val BASE_RETRY_DELAY_MS = 5000L  // 5s base, doubled on each retry
        private const val WAITEOF_TIMEOUT_MS = 5000L

        // ESC @ - Initialize printer.
        // Sent at the start of each print job.
        private val ESC_INIT = byteArrayOf(0x1B, 0x40)

        // Mutex per printer IP — prevents two jobs printing to the same printer's socket simultaneously.
        private val printerLocks = ConcurrentHashMap<String, Mutex>()
    }

    data class PrintResult(
        val success: Boolean,
        val attempt: Int,
        val errorMessage: String? = null,
        val bytesSent: Int = 0,
        val elapsedMs: Long = 0
    )

    suspend fun printWithRetry(
        job: PrintJob,
        onStatusUpdate: suspend (String, Int) -> Unit
    ): PrintResult {

        val (ip, port) = job.parseAddress()
        Timber.d("[PRINT] Job ${job.documentId}: parsed address $ip:$port")

        // Decode base64 raw print content
        val content: ByteArray = try {
            val decoded = Base64.decode(job.printcontent, Base64.DEFAULT)
            Timber.d("[PRINT] Decoded printcontent: ${decoded.size} bytes")
            decoded
        } catch (e: Exception) {
            Timber.e(e, "[PRINT] Failed to decode base64 for ${job.documentId}")
            // Decode and empty-content failures return before the lock and before any status
            // update, and they are never retried.
            return PrintResult(false, 1, "Base64 decode failed: ${e.message}")
        }

        if (content.isEmpty()) {
            Timber.e("[PRINT] Empty printcontent for ${job.documentId}")
            return PrintResult(false, 1, "Empty print content")
        }

        // Acquire printer-level mutex (one connection at a time per printer)
        val lock = printerLocks.getOrPut(ip) { Mutex() }

        /**
         * The lock is keyed by IP only, so jobs to different ports on the same host also run one
         * at a time.
         */
        val lockWaitStart = System.currentTimeMillis()
        Timber.d("[PRINT] Acquiring mutex lock for printer $ip")
        /**
         * Locked before the try, so a caller cancelled while waiting never reaches the unlock in
         * finally.
         */
        lock.lock()
        val lockWaitMs = System.currentTimeMillis() - lockWaitStart
        Timber.d("[PRINT] Mutex acquired for $ip (waited ${lockWaitMs}ms)")

        try {
            // Report PRINTING status before the first attempt. Inside the try, so a callback that
            // throws or is cancelled still reaches the unlock.
            onStatusUpdate("PRINTING", 0)

            var attempt = 0

            while (attempt < MAX_RETRIES + 1) {  // 4 total: 3 retries + 1 final
                attempt++

                Timber.d("[RETRY] Attempt $attempt/${MAX_RETRIES + 1} for ${job.documentId} on $ip:$port")

                // Report RETRY status for every attempt except the first
                if (attempt > 1) {
                    // The retry number sent is 1 to 3, one less than the attempt.
                    onStatusUpdate("RETRY", attempt - 1)
                }

                val result = sendToPrinter(ip, port, content, job.documentId)

                if (result.success) {
                    // Clear any retry alert for this printer on success
                    AlertManager.clearRetry(ip)

                    Timber.i("✅ Job ${job.documentId} printed on $ip:$port attempt $attempt (${result.bytesSent} bytes, ${result.elapsedMs}ms)")

                    return PrintResult(
                        success = true,
                        attempt = attempt,
                        bytesSent = result.bytesSent,
                        elapsedMs = result.elapsedMs
                    )
                }

                // Failed attempt — decide whether to retry or give up
                if (attempt <= MAX_RETRIES) {
                    // Backoff doubles per failed attempt: 5s, 10s, then 20s after attempts 1 to 3,
                    // so 35s of waiting at most. The fourth failure returns without delay.
                    val delayMs = BASE_RETRY_DELAY_MS * (1L shl (attempt - 1))
                    // The alert shows attempt out of MAX_RETRIES, so it reads 1/3 to 3/3 and never
                    // shows the final attempt.
                    Timber.w("[RETRY $attempt/$MAX_RETRIES] Printer $ip:$port - ${result.errorMessage}")
                    AlertManager.updateRetry(ip, job.dstprinter_desc,
                        "⚠️ Printer $ip failed (Attempt $attempt/$MAX_RETRIES). Retrying...")
                    Timber.d("[RETRY] Backoff: waiting ${delayMs}ms before next attempt")
                    delay(delayMs)
                } else {
                    // The retry alert is cleared on final failure as well as on success.
                    AlertManager.clearRetry(ip)
                    Timber.e("❌ Job ${job.documentId} FAILED on $ip:$port after ${MAX_RETRIES + 1} attempts: ${result.errorMessage}")

                    return PrintResult(
                        success = false,
                        attempt = attempt,
                        errorMessage = result.errorMessage,
                        bytesSent = 0,
                        elapsedMs = result.elapsedMs
                    )
                }
            }

            return PrintResult(false, MAX_RETRIES + 1, "Max retries exceeded")

        } finally {
            // Pause before the next job for this printer opens a new socket. NonCancellable: a
            // cancelled job (queue stopped) still reaches the unlock below.
            withContext(NonCancellable) { delay(1000) }
            // Release the mutex so the next job for this printer can proceed
            Timber.d("[SOCKET] Releasing mutex for $ip")
            lock.unlock()
        }
    }

    private fun sendToPrinter(
        ip: String,
        port: Int,
        data: ByteArray,
        docId: String
    ): PrintResult {
        val startTime = System.currentTimeMillis()
        var socket: Socket? = null

        try {
            socket = Socket().apply {
                tcpNoDelay = true                   // Disable Nagle — send immediately
                sendBufferSize = SEND_BUFFER_SIZE
                soTimeout = READ_TIMEOUT_MS
            }

            Timber.d("[SOCKET] Connecting to $ip:$port (timeout=${CONNECT_TIMEOUT_MS}ms)")
            socket.connect(InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS)
            val connectElapsed = System.currentTimeMillis() - startTime
            Timber.d("[SOCKET] Connected to $ip:$port in ${connectElapsed}ms")
            Timber.d("[SOCKET] TCP_NODELAY=true, SO_SNDBUF=${SEND_BUFFER_SIZE}")

            val os: OutputStream = socket.getOutputStream()

            // Reset the printer before sending new data.
            Timber.d("[SOCKET] Sending ESC@ init (${ESC_INIT.size} bytes)")
            os.write(ESC_INIT)
            os.flush()

            // Send print data in chunks
            sendAll(os, data)
            val sendElapsed = System.currentTimeMillis() - startTime
            Timber.d("[SOCKET] All data sent: ${data.size} bytes in ${sendElapsed}ms")

            // Wait for printer to signal EOF on back-channel
            waitForEof(socket)

            val totalElapsed = System.currentTimeMillis() - startTime
            // Attempt is always 1 here; printWithRetry reports its own count. bytesSent includes
            // the 2-byte init, so 500 bytes of content gives 502.
            return PrintResult(true, 1, bytesSent = data.size + ESC_INIT.size, elapsedMs = totalElapsed)

        } catch (e: Exception) {
            val elapsed = System.currentTimeMillis() - startTime
            Timber.d("[RETRY] Error detail: ${e.javaClass.simpleName}: ${e.message}")
            // Every exception becomes a failed result, so the retry loop sees failures as values
            // and never as thrown errors.
            return PrintResult(false, 1, "${e.javaClass.simpleName}: ${e.message}", elapsedMs = elapsed)
        } finally {
            try {
                // A close error is logged and swallowed, so it cannot replace the result already
                // returned.
                socket?.close()
            } catch (e: Exception) {
                Timber.d("[SOCKET] Error closing socket: ${e.message}")
            }
        }
    }

    /**
     * Send data in SEND_BUFFER_SIZE chunks with an explicit flush after each chunk.
     */
    private fun sendAll(out: OutputStream, data: ByteArray) {
        var offset = 0
        val total = data.size
        while (offset < total) {
            // For example, 2500 bytes go out as chunks of 1024, 1024 and 452, each flushed.
            val chunk = minOf(SEND_BUFFER_SIZE, total - offset)
            out.write(data, offset, chunk)
            out.flush()
            offset += chunk
            Timber.d("[SOCKET] Sent $offset/$total ($chunk bytes)")
        }
    }

    /**
     * After sending all data, shut down the output stream to signal EOF, then
     * wait (up to WAITEOF_TIMEOUT_MS) for the printer to close its end of the
     * back-channel.
     *
     * - EOF received: printer closed the connection → proceed
     * - Timeout: printer doesn't support back-channel → proceed anyway (non-fatal)
     */
    private fun waitForEof(socket: Socket) {
        try {
            Timber.d("[SOCKET] waiteof: shutdownOutput, waiting up to ${WAITEOF_TIMEOUT_MS}ms")
            // Half-closes the socket so the printer sees the end of the job while input stays
            // readable.
            socket.shutdownOutput()  // signal EOF before waiting for back-channel
            val inputStream = socket.getInputStream()
            val waitStart = System.currentTimeMillis()
            // Each read may block only for what is left of the 5s, not for READ_TIMEOUT_MS (15s).
            while (System.currentTimeMillis() - waitStart < WAITEOF_TIMEOUT_MS) {
                try {
                    socket.soTimeout = maxOf(1L, WAITEOF_TIMEOUT_MS - (System.currentTimeMillis() - waitStart)).toInt()
                    // Any byte other than EOF is discarded and reading continues. Only -1 or a
                    // read timeout ends the wait.
                    if (inputStream.read() == -1) {
                        val elapsed = System.currentTimeMillis() - waitStart
                        Timber.d("[SOCKET] waiteof: printer closed connection after ${elapsed}ms")
                        return
                    }
                } catch (e: SocketTimeoutException) {
                    // A read timeout ends the wait but is not an error, so the send still counts
                    // as successful.
                    break
                }
            }
            val elapsed = System.currentTimeMillis() - waitStart
            Timber.w("[SOCKET] waiteof: timeout after ${elapsed}ms (printer may not support back-channel)")
        } catch (e: Exception) {
            // Non-fatal — printer may not support back-channel EOF
            Timber.d("[SOCKET] waiteof error (non-critical): ${e.message}")
        }
    }
}
