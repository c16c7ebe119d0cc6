// Stand-in for the events hub, which can't be had here. It speaks the hub's side of the camera
// protocol on this machine only: the WebSocket at <path>/cam (hello, turns, frames as binary
// messages) and the UDP port (SBCM hellos acked, frame fragments put back together). Every line it
// reports and every answer it gives is computed from what arrives.
package stubs

import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString

class HubStandIn(private val code: String, port: Int, udpPort: Int = 0, private val path: String = "") : Closeable {
    /** What the hub got, one line each, as it printed them. */
    val reports = LinkedBlockingQueue<String>()
    /** Frames put back together, from UDP or WebSocket, in the order they were completed. */
    val frames = LinkedBlockingQueue<ByteArray>()

    private val loopback = InetAddress.getLoopbackAddress()
    private val udp = DatagramSocket(InetSocketAddress(loopback, udpPort))
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val parts = HashMap<String, Array<ByteArray?>>()
    private val random = SecureRandom()
    private val server = MockWebServer()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path == "$path/cam") MockResponse().withWebSocketUpgrade(Session())
                else MockResponse().setResponseCode(404)
        }
        server.start(loopback, port)
        Thread(::receiveUdp, "hub-udp").apply { isDaemon = true; start() }
    }

    val port: Int get() = server.port
    val udpPort: Int get() = udp.localPort

    private fun report(line: String) {
        println("hub: $line")
        reports.add(line)
    }

    private inner class Session : WebSocketListener() {
        private var hello = false

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (hello) {
                report("turn ${field(text, "turn")}")
                return
            }
            hello = true
            val given = field(text, "code")
            report("hello code=$given name=${field(text, "name")} turn=${field(text, "turn")}")
            if (given == code) {
                val token = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
                tokens += token
                webSocket.send("{\"ok\":true,\"token\":\"$token\",\"udpPort\":$udpPort}")
            } else {
                webSocket.send("{\"ok\":false,\"error\":\"Code $given is onbekend\"}")
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            frames.add(bytes.toByteArray())
            report("frame websocket bytes=${bytes.size}")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            report("close $code")
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            report("close ${t.javaClass.simpleName}")
        }
    }

    private fun receiveUdp() {
        val buf = ByteArray(2048)
        val pkt = DatagramPacket(buf, buf.size)
        while (!udp.isClosed) {
            try { udp.receive(pkt) } catch (_: Exception) { return }
            val d = pkt.data
            if (pkt.length < 26 || String(d, 0, 4, Charsets.US_ASCII) != "SBCM" || d[4] != 1.toByte()) continue
            val token = (6 until 22).joinToString("") { "%02x".format(d[it]) }
            if (token !in tokens) continue
            when (d[5].toInt()) {
                1 -> {
                    val ack = d.copyOf(26).also { it[5] = 2 }
                    udp.send(DatagramPacket(ack, ack.size, pkt.socketAddress))
                    report("udp hello acked from ${pkt.socketAddress}")
                }
                3 -> fragment(token, d, pkt.length)
            }
        }
    }

    private fun fragment(token: String, d: ByteArray, length: Int) {
        val seq = (d[22].toInt() and 0xFF) or ((d[23].toInt() and 0xFF) shl 8)
        val index = d[24].toInt() and 0xFF
        val count = d[25].toInt() and 0xFF
        if (index >= count) return
        val slots = parts.getOrPut("$token/$seq") { arrayOfNulls(count) }
        if (slots.size != count) return
        slots[index] = d.copyOfRange(26, length)
        if (slots.any { it == null }) return
        parts.remove("$token/$seq")
        val frame = slots.fold(ByteArray(0)) { acc, part -> acc + part!! }
        frames.add(frame)
        report("frame seq=$seq fragments=$count bytes=${frame.size}")
    }

    /** Drops every connection and stops listening, as a hub that goes away. */
    override fun close() {
        server.shutdown()
        udp.close()
    }

    private fun field(json: String, key: String): String? =
        Regex("\"" + Regex.escape(key) + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))").find(json)
            ?.groupValues?.let { it[1].ifEmpty { it[2] } }
}

/** Starts the stand-in: code, WebSocket port, UDP port (0: any), and the hub's path (optional). */
fun main(args: Array<String>) {
    val path = args.getOrNull(3) ?: ""
    val hub = HubStandIn(args[0], args[1].toInt(), args.getOrNull(2)?.toInt() ?: 0, path)
    println("hub: listening on ws://${InetAddress.getLoopbackAddress().hostAddress}:${hub.port}$path/cam, udp ${hub.udpPort}, code ${args[0]}")
    Thread.currentThread().join()
}
