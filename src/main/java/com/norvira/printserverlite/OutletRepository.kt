/*
 * Loads outlet codes with a single GET to a fixed endpoint and returns them as a list, turning
 * every failure into an empty list. The reply must be a JSON object whose status is "success" and
 * whose outletcode field holds a comma-separated string. Callers therefore cannot tell a network
 * error from a server that has no outlets.
 */
package com.norvira.printserverlite

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import timber.log.Timber

/**
 * Repository to fetch outlet codes from the backend.
 * Endpoint: getproperty.php
 */
object OutletRepository {

    private const val API_URL = "https://api.outlets.example/androidposprinterserver/litev1/getproperty.php"

    /**
     * Fetch all available outlet codes from the backend.
     * @return List of outlet code strings, empty list on error
     */
    suspend fun fetchOutlets(): List<String> = withContext(Dispatchers.IO) {
        try {
            Timber.d("[API] Fetching outlets from $API_URL")

            val url = URL(API_URL)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 10000
            conn.readTimeout = 10000

            // Any status other than exactly 200, including other 2xx codes, is treated as a
            // failure.
            if (conn.responseCode != 200) {
                Timber.e("[API] Failed: HTTP ${conn.responseCode}")
                return@withContext emptyList()
            }

            val response = conn.inputStream.bufferedReader().use { it.readText() }
            Timber.d("[API] Response: $response")

            val json = JSONObject(response)
            if (json.optString("status") == "success") {
                val outletCode = json.optString("outletcode", "")
                if (outletCode.isNotEmpty()) {
                    // Splits on commas, trims each part and drops blanks: "A1, B2,,C3 " gives [A1,
                    // B2, C3].
                    val list = outletCode.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                    Timber.d("[API] Found ${list.size} outlets: $list")
                    return@withContext list
                }
            }

            // Reached when status is not "success" or outletcode is missing or empty; optString
            // returns an empty string for a missing field.
            emptyList()
        } catch (e: Exception) {
            Timber.e(e, "[API] Exception fetching outlets")
            emptyList()
        }
    }
}
