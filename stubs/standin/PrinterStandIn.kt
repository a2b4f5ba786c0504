// Stand-in for a network receipt printer (raw TCP, as on port 9100), on loopback. It keeps the
// bytes of each job it receives, reading until the sender closes its output, then closes. Switched
// off, it stops listening, so connections are refused.
package standin

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList

class PrinterStandIn {

    /** Each job's bytes, in the order they arrived. */
    val jobs = CopyOnWriteArrayList<ByteArray>()

    @Volatile
    private var server: ServerSocket? = null

    var port = 0
        private set

    init {
        switchOn()
    }

    @Synchronized
    fun switchOn() {
        if (server != null) return
        val socket = ServerSocket().apply {
            reuseAddress = true
            bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
        }
        port = socket.localPort
        server = socket
        Thread({ accept(socket) }, "standin-printer").apply { isDaemon = true }.start()
    }

    @Synchronized
    fun switchOff() {
        server?.close()
        server = null
    }

    private fun accept(socket: ServerSocket) {
        while (!socket.isClosed) {
            val client = try { socket.accept() } catch (e: Exception) { return }
            Thread({
                client.use { jobs.add(it.getInputStream().readBytes()) }
            }, "standin-printer-job").apply { isDaemon = true }.start()
        }
    }
}
