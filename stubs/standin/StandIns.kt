// Starts the stand-ins (HTTPS servers, receipt printer, SOCKS router) once per JVM and points the
// JVM's network configuration at them: socksProxyHost/socksProxyPort at the router, and a default
// SSL context that trusts the HTTPS stand-in's certificate, made with keytool at start. The app's
// code and URLs stay as they are.
package standin

import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

object StandIns {

    /** The public-IP services the network test asks. */
    val PUBLIC_IP_HOSTS = listOf("api.ipify.org", "icanhazip.com", "ifconfig.me")

    /**
     * The app's server hosts: the login, outlet, diagnostic and log servers, the vendor hosts and
     * the public-IP services.
     */
    val HOSTS = listOf(
        "api.printserver.example", "api.outlets.example", "printer-api.example", "logs.example",
        "order.vendor.example", "smc.vendor.example", "a2.vendor.example", "fra.vendor.example",
        "orderapi.vendor.example", "files.vendor.example"
    ) + PUBLIC_IP_HOSTS

    lateinit var api: ApiServer
        private set
    lateinit var printer: PrinterStandIn
        private set
    lateinit var router: SocksRouter
        private set

    @Synchronized
    fun start() {
        if (this::api.isInitialized) return
        val password = "standin".toCharArray()
        val keyStore = makeKeyStore(password)
        val trusted = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("standin", keyStore.getCertificate("standin"))
        }
        val serverContext = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keyStore, password) }.keyManagers, null, null)
        }
        val clientContext = SSLContext.getInstance("TLS").apply {
            init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(trusted) }.trustManagers, null)
        }

        api = ApiServer(serverContext, File("stubs/accounts.txt"))
        printer = PrinterStandIn()
        router = SocksRouter(HOSTS.associateWith { api.port })

        SSLContext.setDefault(clientContext)
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.socketFactory)
        System.setProperty("socksProxyHost", "127.0.0.1")
        System.setProperty("socksProxyPort", router.port.toString())
    }

    private fun makeKeyStore(password: CharArray): KeyStore {
        val file = Files.createTempDirectory("standin").resolve("standin.p12").toFile()
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "7", "-dname", "CN=stand-in", "-ext", "SAN=" + HOSTS.joinToString(",") { "dns:$it" },
            "-storetype", "PKCS12", "-keystore", file.path,
            "-storepass", String(password), "-keypass", String(password)
        ).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
        check(process.waitFor() == 0) { "keytool failed: $output" }
        return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password) } }
    }
}
