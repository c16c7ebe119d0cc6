/*
 * Connects a camera client to a hub over a WebSocket, sends a JSON hello with code, name and turn,
 * and blocks the caller until the hub's first reply, a failure or 20 seconds pass. If the accepted
 * reply carries a hex token, a UDP path is opened, handshaked with hello packets until an ack
 * arrives, and then kept alive by a daemon thread. sendBinary uses UDP when that path exists,
 * splitting frames behind a 26-byte header, and otherwise falls back to the WebSocket binary
 * channel. open, udp, udpAddr and udpRun are shared between caller threads, the OkHttp listener
 * thread and the UDP thread. failClosed and closeQuiet tear both channels down, and onClosed is
 * invoked only when a connection that was open is lost.
 */
package io.soundboard.cam

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.net.URI
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket

import okio.ByteString

class CamSocket(private val hub: String, private val onClosed: () -> Unit) {
    /**
     * Becomes true only after the hub accepted the hello and, if a token came back, the UDP ack
     * arrived; send methods return early while it is false.
     */
    @Volatile var open = false
        private set
    private var socket: WebSocket? = null
    /**
     * Volatile because the UDP thread, the listener thread and callers read these fields.
     */
    @Volatile private var udp: DatagramSocket? = null
    @Volatile private var udpAddr: InetSocketAddress? = null
    @Volatile private var udpRun = false

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Stays true until the first message or failure; getAndSet makes sure only one of onMessage
     * and onFailure treats the event as the hello answer and counts the latch down.
     */
    private val helloPending = AtomicBoolean(false)
    private val sendLock = Any()
    private val seq = AtomicInteger(0)
    /**
     * Empty means no UDP path; sendHello, sendUdp and isAck all require exactly 16 bytes.
     */
    private var token = ByteArray(0)

    /**
     * Finds the first "key":"value" pair with a regex, and the value ends at the next quote
     * character.
     */
    fun jsonString(text: String, key: String): String? =
        Regex("\"" + Regex.escape(key) + "\"\\s*:\\s*\"([^\"]*)\"").find(text)?.groupValues?.getOrNull(1)

    private fun jsonInt(text: String, key: String): Int? =
        Regex("\"" + Regex.escape(key) + "\"\\s*:\\s*(-?\\d+)").find(text)?.groupValues?.getOrNull(1)?.toIntOrNull()

    fun connect(code: String, name: String, turn: Int) {
        val latch = CountDownLatch(1)
        // Written on the listener thread and read after latch.await, which makes the write visible
        // to the caller.
        var fail: String? = null
        helloPending.set(true)
        val request = Request.Builder().url(wsUrl(hub)).header("User-Agent", "soundboard-cam").build()
        val hello = "{\"code\":${json(code)},\"name\":${json(name)},\"turn\":$turn}"
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send(hello)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Only the first text message is handled; later messages from the hub are ignored.
                if (!helloPending.getAndSet(false)) return
                if (text.contains("\"ok\":true")) {
                    try {
                        val key = jsonString(text, "token")
                        // startUdp runs on the listener thread and may block for up to 2 seconds;
                        // any exception it throws becomes the connect error. Without a token, open
                        // is still set, and frames go over the WebSocket.
                        if (!key.isNullOrEmpty()) startUdp(text, key)
                        open = true
                    } catch (e: Exception) {
                        fail = e.message ?: "UDP-poort is niet bereikbaar"
                    }
                    latch.countDown()
                } else {
                    val err = Regex("\"error\":\"([^\"]*)\"").find(text)?.groupValues?.getOrNull(1)
                    fail = if (err.isNullOrEmpty()) "Verbinden mislukt" else err
                    latch.countDown()
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (helloPending.getAndSet(false)) {
                    // A non-null response means the HTTP reply came back without an upgrade, so
                    // its status is turned into a message by hubReject.
                    fail = if (response != null) hubReject(response.code) else (t.message ?: "Geen verbinding")
                    latch.countDown()
                } else if (open) {
                    failClosed()
                }
            }

            // The hub's close is answered, so that onClosed follows.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (open) failClosed()
            }
        })
        // On timeout the socket is cancelled, so a late reply cannot leave a half-open connection.
        if (!latch.await(20, TimeUnit.SECONDS)) {
            socket?.cancel()
            socket = null
            throw IllegalStateException("Verbinden duurde te lang")
        }
        fail?.let { closeQuiet(); throw IllegalStateException(it) }
        if (!open) {
            closeQuiet()
            throw IllegalStateException("Verbinden mislukt")
        }
    }

    fun sendTurn(turn: Int) {
        if (!open) return
        socket?.send("{\"turn\":$turn}")
    }

    /**
     * Returns false for an empty frame, for a closed connection, or when the WebSocket queue has
     * not drained in time, so the frame is dropped and not queued.
     */
    fun sendBinary(frame: ByteArray): Boolean {
        if (!open || frame.isEmpty()) return false
        val sock = udp
        if (sock != null) return sendUdp(sock, frame)
        // RealWebSocket is needed for queueSize.
        val web = socket as? RealWebSocket ?: return false
        synchronized(sendLock) {
            if (!open) return false
            // Waits at most 5 ms, polling every 0.2 ms, for earlier frames to leave the queue.
            val deadline = System.nanoTime() + 5_000_000L
            while (open && web.queueSize() > 0 && System.nanoTime() < deadline) {
                try { Thread.sleep(0, 200_000) } catch (_: InterruptedException) { break }
            }
            if (!open || web.queueSize() > 0) return false
            val sent = web.send(ByteString.of(*frame))
            // send returns false when the socket is closing or its queue is full, which is treated
            // as a lost connection.
            if (!sent) failClosed()
            return sent
        }
    }

    fun close() {
        if (!open && socket == null) return
        // Clearing open first means the listener's onClosed and onFailure skip failClosed, so a
        // caller's own close does not invoke the onClosed callback.
        open = false
        udpRun = false
        socket?.close(1000, "")
        closeQuiet()
    }

    private fun hubReject(code: Int): String = when (code) {
        200 -> "Dit is geen hub maar een gewone website. Het hub-adres in de app klopt niet (vaak mist de poort)."
        404 -> "De hub kent /cam niet. Staat de hub goed achter de proxy?"
        502, 503 -> "De hub is nu niet bereikbaar ($code)"
        else -> "De hub nam de verbinding niet aan ($code)"
    }

    private fun wsUrl(hub: String): String {
        val u = URI(hub.trim())
        val scheme = if (u.scheme.equals("https", true)) "wss" else "ws"
        val host = u.host ?: throw IllegalArgumentException("Het hub-adres klopt niet")
        val port = if (u.port > 0) ":${u.port}" else ""
        val path = u.path?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() && it != "/" }?.let { it + "/cam" } ?: "/cam"
        return "$scheme://$host$port$path"
    }

    /**
     * lastIndexOf lets an IPv6 value such as "[::1]:9000" split into host "::1" and port 9000.
     * Otherwise it falls back to the hub host with udpPort, then the hub's port, then 8787.
     */
    private fun udpTarget(udp: String?, hubUri: URI, udpPort: Int?): Pair<String, Int> {
        if (!udp.isNullOrEmpty()) {
            val i = udp.lastIndexOf(':')
            if (i > 0) {
                val host = udp.substring(0, i).trim('[', ']')
                val port = udp.substring(i + 1).toIntOrNull()
                if (host.isNotEmpty() && port != null) return host to port
            }
        }
        val host = hubUri.host ?: throw IllegalArgumentException("Het hub-adres klopt niet")
        val port = udpPort ?: hubUri.port.takeIf { it > 0 } ?: 8787
        return host to port
    }

    private fun startUdp(text: String, tokenHex: String) {
        val raw = hexBytes(tokenHex) ?: throw IllegalStateException("UDP-sleutel ontbreekt")
        val hubUri = URI(hub.trim())
        val (host, port) = udpTarget(jsonString(text, "udp"), hubUri, jsonInt(text, "udpPort"))
        val addr = InetSocketAddress(InetAddress.getByName(host), port)
        val sock = DatagramSocket().apply {
            sendBufferSize = 1 shl 20
            try { trafficClass = 0x10 } catch (_: Exception) {}
        }
        // Set before the handshake, because sendHello and isAck read them.
        token = raw
        udpAddr = addr
        udp = sock

        // With a 100 ms receive timeout, a hello goes out about every 100 ms until an ack or the
        // 2-second deadline.
        sock.soTimeout = 100
        val deadline = System.nanoTime() + 2_000_000_000L
        val rx = ByteArray(64)
        val pkt = DatagramPacket(rx, rx.size)
        var acked = false
        while (System.nanoTime() < deadline) {
            sendHello()
            try {
                sock.receive(pkt)
                // Packets that are not a matching ack are ignored and the loop goes on.
                if (isAck(pkt)) { acked = true; break }
            } catch (_: SocketTimeoutException) { }
        }
        if (!acked) {
            sock.close()
            udp = null
            token = ByteArray(0)
            throw IllegalStateException("UDP-poort $port is niet bereikbaar. Forward UDP $port")
        }
        udpRun = true
        // The 500 ms timeout lets the thread check udpRun and send its once-per-second hello even
        // when nothing arrives.
        sock.soTimeout = 500
        // Keeps the UDP mapping alive with a hello every second and drains incoming packets.
        Thread({
            val rx = ByteArray(64)
            val pkt = DatagramPacket(rx, rx.size)
            var next = System.nanoTime()
            while (udpRun) {
                val now = System.nanoTime()
                if (now >= next) { sendHello(); next = now + 1_000_000_000L }
                // Other exceptions, such as the socket being closed by closeQuiet, end the thread.
                try { sock.receive(pkt) } catch (_: SocketTimeoutException) { } catch (_: Exception) { break }
            }
        }, "cam-udp").apply { isDaemon = true; start() }
    }

    /**
     * Example: a 3000-byte frame gives count 3, with fragments of 1174, 1174 and 652 bytes, each
     * behind a 26-byte header and all sharing one sequence number. Frames over 299,370 bytes need
     * more than 255 fragments and are refused.
     */
    private fun sendUdp(sock: DatagramSocket, frame: ByteArray): Boolean {
        val addr = udpAddr ?: return false
        if (token.size != 16) return false
        val maxPay = 1174
        val count = (frame.size + maxPay - 1) / maxPay
        if (count == 0 || count > 255) return false
        // Masked to 16 bits because the header stores two sequence bytes.
        val s = seq.getAndIncrement() and 0xFFFF
        for (i in 0 until count) {
            val start = i * maxPay
            val end = minOf(frame.size, start + maxPay)
            val buf = ByteArray(26 + (end - start))
            header(buf, 3, s, i, count)
            System.arraycopy(frame, start, buf, 26, end - start)
            // A failed fragment stops the rest, but fragments already sent are not recalled.
            try { sock.send(DatagramPacket(buf, buf.size, addr)) } catch (_: Exception) { return false }
        }
        return true
    }

    private fun sendHello() {
        // Send errors are swallowed because hellos are repeated by the handshake loop and the
        // keep-alive thread.
        val sock = udp ?: return
        val addr = udpAddr ?: return
        if (token.size != 16) return
        val buf = ByteArray(26)
        header(buf, 1, 0, 0, 0)
        try { sock.send(DatagramPacket(buf, buf.size, addr)) } catch (_: Exception) { }
    }

    // Header layout: magic "SBCM", version, kind, 16-byte token, sequence (LE), fragment index, fragment count.
    private fun header(dst: ByteArray, kind: Int, seq: Int, frag: Int, count: Int) {
        dst[0] = 'S'.code.toByte(); dst[1] = 'B'.code.toByte()
        dst[2] = 'C'.code.toByte(); dst[3] = 'M'.code.toByte()
        // Version byte, always 1.
        dst[4] = 1
        dst[5] = kind.toByte()
        token.copyInto(dst, 6)
        // Little-endian: sequence 0x1234 is written as 0x34 then 0x12.
        dst[22] = (seq and 0xFF).toByte()
        dst[23] = ((seq shr 8) and 0xFF).toByte()
        dst[24] = (frag and 0xFF).toByte()
        dst[25] = (count and 0xFF).toByte()
    }

    /**
     * An ack must be at least 26 bytes long, have kind 2 and echo the token; the version byte is
     * not checked.
     */
    private fun isAck(pkt: DatagramPacket): Boolean {
        val d = pkt.data
        if (pkt.length < 26 || token.size != 16) return false
        if (d[0] != 'S'.code.toByte() || d[1] != 'B'.code.toByte()) return false
        if (d[2] != 'C'.code.toByte() || d[3] != 'M'.code.toByte()) return false
        if (d[5] != 2.toByte()) return false
        for (i in 0 until 16) if (d[6 + i] != token[i]) return false
        return true
    }

    /**
     * onClosed is invoked only if the connection had been open when this ran.
     */
    private fun failClosed() {
        val was = open
        open = false
        udpRun = false
        closeQuiet()
        if (was) onClosed()
    }

    /**
     * Cancels the WebSocket at once with no close handshake, and leaves open unchanged.
     */
    private fun closeQuiet() {
        udpRun = false
        udp?.close()
        udp = null
        socket?.cancel()
        socket = null
    }

    /**
     * Needs exactly 32 hex characters for 16 bytes; any pair that does not parse gives null.
     */
    private fun hexBytes(value: String): ByteArray? {
        if (value.length != 32) return null
        val out = ByteArray(16)
        for (i in 0 until 16) {
            out[i] = value.substring(i * 2, i * 2 + 2).toIntOrNull(16)?.toByte() ?: return null
        }
        return out
    }

    /**
     * Escapes only backslashes and quotes.
     */
    private fun json(value: String): String =
        "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}
