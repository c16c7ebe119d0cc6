package io.soundboard.cam

import java.net.URI
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.ByteString
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.HubStandIn

/** Job 3's rules in CamSocket: the hub's URL, its answers and refusals, and how frames travel. */
class CamSocketTest {
    private fun refusal(hub: String, code: String = "1234"): String? =
        runCatching { CamSocket(hub) {}.connect(code, "Anna", 0) }.exceptionOrNull()?.message

    @Test
    fun aWrongCodeGivesTheHubsError() {
        HubStandIn("1234", 0).use { hub ->
            assertEquals("Code 9 is onbekend", refusal("http://127.0.0.1:${hub.port}", "9"))
        }
    }

    @Test
    fun framesOfEverySizeArriveWholeOverUdp() {
        HubStandIn("1234", 0, path = "/events").use { hub ->
            val socket = CamSocket("http://127.0.0.1:${hub.port}/events/") {}
            socket.connect("1234", "Anna", 90)
            assertEquals("hello code=1234 name=Anna turn=90", hub.reports.poll(5, TimeUnit.SECONDS))
            assertTrue(hub.reports.poll(5, TimeUnit.SECONDS)!!.startsWith("udp hello acked"))
            for (size in listOf(1, 1174, 1175, 5000)) {
                val frame = ByteArray(size) { (it % 251).toByte() }
                assertTrue(socket.sendBinary(frame))
                assertArrayEquals(frame, hub.frames.poll(5, TimeUnit.SECONDS))
            }
            socket.close()
        }
    }

    @Test
    fun refusalsShowTheirOwnMessage() {
        HubStandIn("1234", 0).use { hub ->
            assertEquals("De hub kent /cam niet. Staat de hub goed achter de proxy?", refusal("http://127.0.0.1:${hub.port}/other"))
        }
        MockWebServer().use { site ->
            site.enqueue(MockResponse().setBody("<html></html>"))
            site.enqueue(MockResponse().setResponseCode(503))
            site.enqueue(MockResponse().setResponseCode(401))
            val url = site.url("/").toString()
            assertTrue(refusal(url)!!.startsWith("Dit is geen hub maar een gewone website."))
            assertEquals("De hub is nu niet bereikbaar (503)", refusal(url))
            assertEquals("De hub nam de verbinding niet aan (401)", refusal(url))
        }
    }

    @Test
    fun withoutATokenFramesGoAsWebSocketMessagesUntilTheHubCloses() {
        val got = LinkedBlockingQueue<ByteString>()
        val closed = CountDownLatch(1)
        MockWebServer().use { hub ->
            hub.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { webSocket.send("{\"ok\":true}") }
                override fun onMessage(webSocket: WebSocket, bytes: ByteString) { got.add(bytes); webSocket.close(1000, null) }
            }))
            val socket = CamSocket(hub.url("/").toString()) { closed.countDown() }
            socket.connect("1234", "Anna", 0)
            assertTrue(socket.sendBinary(byteArrayOf(1, 2, 3)))
            assertEquals(ByteString.of(1, 2, 3), got.poll(5, TimeUnit.SECONDS))
            assertEquals("/cam", hub.takeRequest().path)
            assertTrue("the hub's close is reported", closed.await(5, TimeUnit.SECONDS))
            assertFalse(socket.open)
        }
    }

    @Test
    fun hubAddressesBecomeWebSocketUrlsAndUdpTargets() {
        val socket = CamSocket("https://hub.example") {}
        val wsUrl = CamSocket::class.java.getDeclaredMethod("wsUrl", String::class.java).apply { isAccessible = true }
        assertEquals("wss://hub.example/cam", wsUrl.invoke(socket, "https://hub.example"))
        assertEquals("ws://hub.example:8080/events/cam", wsUrl.invoke(socket, " http://hub.example:8080/events/ "))
        val udpTarget = CamSocket::class.java.getDeclaredMethod("udpTarget", String::class.java, URI::class.java, Int::class.javaObjectType)
            .apply { isAccessible = true }
        assertEquals("::1" to 9000, udpTarget.invoke(socket, "[::1]:9000", URI("https://hub.example"), null))
        assertEquals("hub.example" to 7000, udpTarget.invoke(socket, null, URI("https://hub.example:9443"), 7000))
        assertEquals("hub.example" to 9443, udpTarget.invoke(socket, null, URI("https://hub.example:9443"), null))
        assertEquals("hub.example" to 8787, udpTarget.invoke(socket, "", URI("https://hub.example"), null))
    }
}
