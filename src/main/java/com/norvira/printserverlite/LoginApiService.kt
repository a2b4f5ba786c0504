/*
 * Sends login credentials or a staff QR code as a form-encoded POST to one of two fixed HTTPS
 * endpoints and turns the JSON reply into a LoginResponse. Both suspend functions move the
 * blocking HttpURLConnection work onto Dispatchers.IO and follow the same path. They write the
 * body, read the status code, then parse the reply on 200 or log the error body otherwise.
 * Exceptions thrown along the way come back as a failed Result instead of propagating to the
 * caller.
 */
package com.norvira.printserverlite

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import timber.log.Timber

class LoginApiService {

    /**
     * Callers may invoke this from the main thread because the network I/O runs on Dispatchers.IO.
     * The result is a success only for HTTP 200 with a JSON object body that contains status.
     */
    suspend fun login(loginId: String, password: String): Result<LoginResponse> = withContext(Dispatchers.IO) {
        try {
            val connection = (URL(LOGIN_URL).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                setRequestProperty("Accept", "application/json")
                doOutput = true
                doInput = true
            }

            // Each value is URL-encoded so characters such as & or = cannot break the form fields
            // apart. For example, loginId "a b&c" is sent as loginid=a+b%26c.
            val postData = "loginid=${URLEncoder.encode(loginId, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}"

            // Closing the writer through use completes the request body before responseCode is
            // read below, which waits for the server's reply.
            OutputStreamWriter(connection.outputStream).use {
                it.write(postData)
                it.flush()
            }

            val responseCode = connection.responseCode
            Timber.d("Login response code: $responseCode")

            // Any code other than 200 takes the failure branch, including other 2xx codes such as
            // 201 or 204.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader(InputStreamReader(connection.inputStream)).use { reader ->
                    val response = reader.readText()
                    Timber.d("Login response: $response")

                    // getString throws JSONException when status is absent or the body is not a
                    // JSON object, and the outer catch turns that into a failure. The three
                    // optional fields become null when their keys are absent.
                    val jsonResponse = JSONObject(response)
                    return@withContext Result.success(
                        LoginResponse(
                            status = jsonResponse.getString("status"),
                            companycode = if (jsonResponse.has("companycode")) jsonResponse.getString("companycode") else null,
                            outletcode = if (jsonResponse.has("outletcode")) jsonResponse.getString("outletcode") else null,
                            message = if (jsonResponse.has("message")) jsonResponse.getString("message") else null
                        )
                    )
                }
            } else {
                // errorStream can be null, for example when the server sent no body, so the
                // fallback text keeps the log line readable. The error body is only logged; the
                // returned exception carries just the status code.
                val errorResponse = connection.errorStream?.let { stream ->
                    BufferedReader(InputStreamReader(stream)).use { it.readText() }
                } ?: "Unknown error"
                Timber.e("Login failed with code $responseCode: $errorResponse")
                return@withContext Result.failure(Exception("Login failed: HTTP $responseCode"))
            }
        } catch (e: Exception) {
            // Malformed URLs, connection and I/O errors and JSON parsing errors all end up here.
            // The caught exception itself is returned so callers can inspect its type.
            Timber.e(e, "Login error")
            return@withContext Result.failure(e)
        }
    }

    /**
     * This works the same way as login, but it sends a single qrcode field to the staff QR
     * endpoint. The success and failure rules match login's.
     */
    suspend fun loginWithStaffQrCode(qrCode: String): Result<LoginResponse> = withContext(Dispatchers.IO) {
        try {
            val url = URL(STAFF_QRCODE_LOGIN_URL)
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                setRequestProperty("Accept", "application/json")
                doOutput = true
                doInput = true
            }

            val postData = "qrcode=${URLEncoder.encode(qrCode, "UTF-8")}"

            OutputStreamWriter(connection.outputStream).use {
                it.write(postData)
                it.flush()
            }

            val responseCode = connection.responseCode
            Timber.d("Staff QR login response code: $responseCode")

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader(InputStreamReader(connection.inputStream)).use { reader ->
                    val response = reader.readText()
                    Timber.d("Staff QR login response: $response")

                    val jsonResponse = JSONObject(response)
                    return@withContext Result.success(
                        LoginResponse(
                            status = jsonResponse.getString("status"),
                            companycode = if (jsonResponse.has("companycode")) jsonResponse.getString("companycode") else null,
                            outletcode = if (jsonResponse.has("outletcode")) jsonResponse.getString("outletcode") else null,
                            message = if (jsonResponse.has("message")) jsonResponse.getString("message") else null
                        )
                    )
                }
            } else {
                val errorResponse = connection.errorStream?.let { stream ->
                    BufferedReader(InputStreamReader(stream)).use { it.readText() }
                } ?: "Unknown error"
                Timber.e("Staff QR login failed with code $responseCode: $errorResponse")
                return@withContext Result.failure(Exception("Login failed: HTTP $responseCode"))
            }
        } catch (e: Exception) {
            Timber.e(e, "Staff QR login error")
            return@withContext Result.failure(e)
        }
    }

    /**
     * Both endpoints are compile-time constants, so changing the server requires a rebuild.
     */
    companion object {
        private const val LOGIN_URL = "https://api.printserver.example/androidposprinterserver/litev1/logingetoutlet.php"
        private const val STAFF_QRCODE_LOGIN_URL = "https://api.printserver.example/androidposprinterserver/litev1/logingetoutlet_staffqrcode.php"
    }
}
