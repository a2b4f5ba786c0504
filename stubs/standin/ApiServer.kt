// Stand-in for the app's HTTPS servers (login, staff QR login, outlet list, start diagnostic,
// log intake, the vendor hosts the network test reaches, and the public-IP services, which answer
// the caller's address as this server sees it), in process on loopback. It answers from the
// accounts file stubs/accounts.txt and keeps what it is told, for a run or a test to read.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.SSLContext

class ApiServer(sslContext: SSLContext, accountsFile: File) {

    class Account(
        val loginId: String,
        val password: String,
        val staffQrCode: String,
        val companyCode: String,
        val outlets: String
    )

    @Volatile
    var accounts: List<Account> = accountsFile.readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { line -> line.split("|").map { it.trim() }.let { Account(it[0], it[1], it[2], it[3], it[4]) } }

    /** When set, every request is answered with this HTTP status: a failing server. */
    @Volatile
    var failWith: Int? = null

    /** The outlets the start diagnostic was sent for, in order. */
    val diagnostics = CopyOnWriteArrayList<String>()

    /** The JSON bodies the log intake received, in order. */
    val logBatches = CopyOnWriteArrayList<String>()

    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(sslContext)
        executor = Executors.newCachedThreadPool { r -> Thread(r, "standin-api").apply { isDaemon = true } }
        createContext("/") { exchange -> exchange.use { handle(it) } }
        start()
    }

    val port: Int get() = server.address.port

    private fun handle(exchange: HttpExchange) {
        failWith?.let { return reply(exchange, it, """{"status":"error","message":"stand-in failing"}""") }
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        when {
            exchange.requestHeaders.getFirst("Host")?.substringBefore(':') in StandIns.PUBLIC_IP_HOSTS ->
                reply(exchange, 200, exchange.remoteAddress.address.hostAddress + "\n")
            path.endsWith("/logingetoutlet.php") -> form(body).let { form ->
                login(exchange, accounts.firstOrNull { it.loginId == form["loginid"] && it.password == form["password"] },
                    "Invalid login ID or password")
            }
            path.endsWith("/logingetoutlet_staffqrcode.php") -> form(body).let { form ->
                login(exchange, accounts.firstOrNull { it.staffQrCode == form["qrcode"] }, "Invalid staff QR code")
            }
            path.endsWith("/getproperty.php") -> {
                val outlets = accounts.flatMap { it.outlets.split(",") }.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
                if (outlets.isEmpty()) reply(exchange, 200, """{"status":"fail","message":"No outlets"}""")
                else reply(exchange, 200, """{"status":"success","outletcode":"${outlets.joinToString(",")}"}""")
            }
            path.endsWith("/printerTesting2026.php") -> {
                diagnostics.add(form(exchange.requestURI.rawQuery ?: "")["outlet"] ?: "")
                reply(exchange, 200, """{"status":"success"}""")
            }
            path.endsWith("/log/") && exchange.requestMethod == "POST" -> {
                logBatches.add(body)
                reply(exchange, 200, """{"status":"success"}""")
            }
            exchange.requestMethod == "GET" || exchange.requestMethod == "HEAD" -> reply(exchange, 200, "OK")
            else -> reply(exchange, 404, """{"status":"error","message":"not found"}""")
        }
    }

    private fun login(exchange: HttpExchange, account: Account?, failure: String) = reply(
        exchange, 200,
        if (account == null) """{"status":"fail","message":"$failure"}"""
        else """{"status":"success","companycode":"${account.companyCode}","outletcode":"${account.outlets}"}"""
    )

    private fun form(text: String): Map<String, String> = text.split("&").filter { "=" in it }.associate {
        val (key, value) = it.split("=", limit = 2)
        URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }

    private fun reply(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", if (body.startsWith("{")) "application/json" else "text/plain")
        if (exchange.requestMethod == "HEAD") {
            exchange.sendResponseHeaders(code, -1)
        } else {
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }
}
