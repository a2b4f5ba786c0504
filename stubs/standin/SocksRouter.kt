// Stand-in for the network between the app and the outside (SOCKS5, no authentication, CONNECT
// only), on loopback. The JVM sends its outside connections here (socksProxyHost). It routes the
// app's server hosts to the HTTPS stand-in, passes loopback addresses straight through and refuses
// every other address, so nothing leaves this machine.
package standin

import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket

class SocksRouter(private val routes: Map<String, Int>) {

    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    val port: Int get() = server.localPort

    init {
        Thread({
            while (true) {
                val client = server.accept()
                Thread({ client.use { serve(it) } }, "standin-socks").apply { isDaemon = true }.start()
            }
        }, "standin-socks-accept").apply { isDaemon = true }.start()
    }

    private fun serve(client: Socket) {
        val input = DataInputStream(client.getInputStream())
        val output = client.getOutputStream()
        if (input.readUnsignedByte() != 5) return
        input.readFully(ByteArray(input.readUnsignedByte()))
        output.write(byteArrayOf(5, 0))

        val header = ByteArray(4).also { input.readFully(it) }
        val host = when (header[3].toInt()) {
            1 -> InetAddress.getByAddress(ByteArray(4).also { input.readFully(it) }).hostAddress
            3 -> String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) })
            4 -> InetAddress.getByAddress(ByteArray(16).also { input.readFully(it) }).hostAddress
            else -> return
        }
        val port = input.readUnsignedShort()
        val target = when {
            header[1].toInt() != 1 -> null
            host in routes -> routes.getValue(host)
            host == "localhost" || host.startsWith("127.") || host == "0:0:0:0:0:0:0:1" -> port
            else -> null
        }
        if (target == null) {
            output.write(byteArrayOf(5, 2, 0, 1, 0, 0, 0, 0, 0, 0))
            return
        }
        val upstream = Socket(Proxy.NO_PROXY)
        try {
            upstream.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), target), 5000)
        } catch (e: Exception) {
            output.write(byteArrayOf(5, 5, 0, 1, 0, 0, 0, 0, 0, 0))
            return
        }
        upstream.use {
            output.write(byteArrayOf(5, 0, 0, 1, 127, 0, 0, 1, 0, 0))
            val back = Thread({ pump(upstream.getInputStream(), output) { client.shutdownOutput() } }).apply {
                isDaemon = true
                start()
            }
            pump(input, upstream.getOutputStream()) { upstream.shutdownOutput() }
            back.join()
        }
    }

    /** Copies until end of stream, then half-closes the other side, as a direct connection would. */
    private fun pump(from: InputStream, to: OutputStream, close: () -> Unit) {
        try {
            from.copyTo(to)
            to.flush()
        } catch (e: Exception) {
            // the peer went away: end this direction
        }
        try { close() } catch (e: Exception) { }
    }
}
