/*
 * Probes one address on the IO dispatcher and always returns a NetworkTestResult instead of
 * throwing. Text starting with "http" gets a HEAD request, and anything else gets a plain TCP
 * connect. The elapsed time is measured from before setup, so it includes building the connection.
 */
package com.norvira.printserverlite

import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class NetworkTestService {
    suspend fun testAddress(address: String): NetworkTestResult = withContext(Dispatchers.IO) {
        val startTime = System.currentTimeMillis()
        try {
            if (address.startsWith("http")) {
                val url = URL(address)
                val connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.requestMethod = "HEAD"
                val code = connection.responseCode
                val responseTime = System.currentTimeMillis() - startTime
                // Codes 200 through 399 count as success; a 404, for example, becomes FAILED with
                // the message "HTTP 404".
                if (code in 200..399) {
                    NetworkTestResult(address, "SUCCESS", responseTime)
                } else {
                    NetworkTestResult(address, "FAILED", responseTime, "HTTP $code")
                }
            } else {
                val port = if (address == "8.8.8.8") 53 else 80
                val socket = Socket()
                // Success here only means the TCP handshake completed within 5000 ms; no data is
                // sent.
                socket.connect(InetSocketAddress(address, port), 5000)
                socket.close()
                val responseTime = System.currentTimeMillis() - startTime
                NetworkTestResult(address, "SUCCESS", responseTime)
            }
        } catch (e: Exception) {
            val responseTime = System.currentTimeMillis() - startTime
            Timber.w("Test failed for $address: ${e.message}")
            // Timeouts, unknown hosts and malformed URLs all land here and are timed like a normal
            // result.
            NetworkTestResult(address, "FAILED", responseTime, e.message ?: "Connection failed")
        }
    }
}
