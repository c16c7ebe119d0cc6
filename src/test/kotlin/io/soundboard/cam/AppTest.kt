package io.soundboard.cam

import android.Manifest
import android.content.res.Configuration
import android.graphics.drawable.GradientDrawable
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay
import stubs.HubStandIn
import stubs.ShadowEncoderSurface

/** The jobs of shared/JOBS.md, each from MainActivity as Robolectric starts it, against the hub stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val hub: HubStandIn = Host.hub("4321")

    @After
    fun closeHub() = hub.close()

    private fun keepsScreenOn(activity: MainActivity) =
        activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    @Test
    fun opensOnTheLoginPanelAndAsksForTheCamera() {
        Host.phone(grant = false)
        val activity = Host.launch().get()
        assertTrue(Host.all(activity).filterIsInstance<TextView>().first { it.text == "Camera" }.isShown)
        assertTrue(Host.spinners(activity)[0].isShown)
        assertTrue(Host.field(activity, "Naam").isShown)
        assertTrue(Host.button(activity, "Verbinden").isShown)
        assertTrue(Host.loginShows(activity))
        assertFalse(Host.liveShows(activity))
        assertEquals(listOf(Manifest.permission.CAMERA),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun listsBackThenFrontThenOtherCamerasAndBothSpinnersFollow() {
        Host.camera("0", CameraCharacteristics.LENS_FACING_FRONT)
        Host.camera("1", CameraCharacteristics.LENS_FACING_BACK)
        Host.camera("2", CameraCharacteristics.LENS_FACING_EXTERNAL)
        Host.camera("3", CameraCharacteristics.LENS_FACING_BACK)
        Host.camera("4", null)
        val activity = Host.launch().get()
        val (login, live) = Host.spinners(activity)
        val expected = listOf("Achtercamera 1", "Achtercamera 2", "Voorcamera", "Camera 1", "Camera 2")
        for (spinner in listOf(login, live))
            assertEquals(expected, (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        login.setSelection(2)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, live.selectedItemPosition)
    }

    @Test
    fun switchingCameraWhileLiveSendsTheTurnAndReopensWithTheMirroredPreview() {
        Host.phone()
        val activity = Host.live("4321")
        val (login, live) = Host.spinners(activity)
        live.setSelection(1)
        assertEquals("turn 90", Host.report(hub, "turn 90"))
        Host.until("the front camera") { Host.state<CameraDevice>(activity, "camera")?.id == "1" }
        assertEquals(1, login.selectedItemPosition)
        assertEquals(-1f, Host.all(activity).filterIsInstance<FitPreview>().single().scaleX)
        assertTrue(Host.liveShows(activity))
    }

    @Test
    fun connectChecksCodeNameAndPermissionAndCameraInThatOrder() {
        val activity = Host.launch().get()
        val status = Host.status(activity)
        Host.connect(activity, "", "")
        assertEquals("Vul de code in", status.text)
        Host.connect(activity, "4321", " ")
        assertEquals("Vul je naam in", status.text)
        val asked = shadowOf(activity).lastRequestedPermission
        Host.connect(activity, "4321", "Anna")
        assertEquals("De camera moet toestemming hebben", status.text)
        assertNotSame(asked, shadowOf(activity).lastRequestedPermission)
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        Host.connect(activity, "4321", "Anna")
        assertEquals("Geen camera gevonden", status.text)
    }

    @Test
    fun connectShowsTheLiveScreenOnceTheHubHasTheHelloAndUdp() {
        Host.phone()
        val activity = Host.launch().get()
        Host.connect(activity, "4321", "Anna")
        assertEquals("hello code=4321 name=Anna turn=270", Host.report(hub, "hello"))
        Host.report(hub, "udp hello acked")
        Host.until("the live screen") { Host.liveShows(activity) }
        assertFalse(Host.loginShows(activity))
    }

    @Test
    fun aSecondTapWhileConnectingKeepsOneConnection() {
        Host.phone()
        val activity = Host.launch().get()
        Host.connect(activity, "4321", "Anna")
        Host.button(activity, "Verbinden").performClick()
        Host.report(hub, "close")
        assertTrue(Host.liveShows(activity))
        assertTrue(Host.state<CamSocket>(activity, "socket")!!.open)
    }

    @Test
    fun connectWithAWrongCodeShowsTheHubsError() {
        Host.phone()
        val activity = Host.launch().get()
        Host.connect(activity, "1111", "Anna")
        Host.until("the hub's answer") { Host.status(activity).text == "Code 1111 is onbekend" }
        assertTrue(Host.loginShows(activity))
    }

    @Test
    fun streamsEachEncodedFrameToTheHubWhileTheScreenStaysOn() {
        Host.phone()
        val activity = Host.live("4321")
        assertTrue(keepsScreenOn(activity))
        val encoder = Host.state<AvcEncoder>(activity, "encoder")!!
        val picture = ByteArray(3000) { (it * 7).toByte() }
        ShadowEncoderSurface.draw(encoder.surface, picture)
        assertArrayEquals(picture, hub.frames.poll(10, TimeUnit.SECONDS))
        assertEquals("frame seq=0 fragments=3 bytes=3000", Host.report(hub, "frame"))
    }

    @Test
    fun rotationSendsTheNewTurnToTheHub() {
        Host.phone()
        val controller = Host.launch()
        val activity = Host.live("4321", controller)
        assertEquals("hello code=4321 name=Anna turn=270", Host.report(hub, "hello"))
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90)
        controller.configurationChange(Configuration(activity.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
        })
        assertEquals("turn 0", Host.report(hub, "turn 0"))
        assertTrue("the activity handles its own rotation", controller.get() === activity)
    }

    @Test
    fun tapFocusesOnThatSpotInsideTheArrayAndShowsTheRingFor1200ms() {
        Host.phone()
        val activity = Host.live("4321")
        val preview = Host.all(activity).filterIsInstance<FitPreview>().single()
        val ring = Host.all(activity).first { it.background is GradientDrawable }
        val now = SystemClock.uptimeMillis()
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0f, preview.height.toFloat(), 0))
        val request = Host.state<CaptureRequest.Builder>(activity, "request")!!
        val region = request.get(CaptureRequest.CONTROL_AF_REGIONS)!!.single().rect
        // The back camera's sensor is turned 90 degrees, so the screen's bottom left is the array's bottom right.
        assertEquals(android.graphics.Rect(4000 - 240, 3000 - 240, 4000, 3000), region)
        assertEquals(region, request.get(CaptureRequest.CONTROL_AE_REGIONS)!!.single().rect)
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, request.get(CaptureRequest.CONTROL_AF_MODE))
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_IDLE, request.get(CaptureRequest.CONTROL_AF_TRIGGER))
        assertEquals(View.VISIBLE, ring.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(1100, TimeUnit.MILLISECONDS)
        assertEquals(View.VISIBLE, ring.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
        assertEquals(View.GONE, ring.visibility)
    }

    @Test
    fun stopReturnsToTheLoginPanelAndSendsNothingAfter() {
        Host.phone()
        val activity = Host.live("4321")
        val socket = Host.state<CamSocket>(activity, "socket")!!
        Host.button(activity, "Stoppen").performClick()
        assertTrue(Host.loginShows(activity))
        assertEquals("Gestopt", Host.status(activity).text)
        assertFalse(keepsScreenOn(activity))
        for (name in listOf("camera", "session", "encoder", "socket")) assertEquals(null, Host.state<Any>(activity, name))
        Host.report(hub, "close")
        assertFalse(socket.sendBinary(ByteArray(10)))
    }

    @Test
    fun aHubThatDropsTheConnectionGivesVerbindingWeg() {
        Host.phone()
        val activity = Host.live("4321")
        hub.close()
        Host.until("the login panel") { Host.loginShows(activity) }
        assertEquals("Verbinding weg", Host.status(activity).text)
    }

    @Test
    fun aCameraThatFailsStopsWithItsMessage() {
        Host.phone()
        val activity = Host.launch().get()
        shadowOf(activity.getSystemService(CameraManager::class.java)).removeCamera("0")
        Host.connect(activity, "4321", "Anna")
        Host.report(hub, "hello")
        Host.until("the login panel") { Host.loginShows(activity) && Host.status(activity).text != "Verbinden..." }
        assertEquals("De camera gaat niet open", Host.status(activity).text)
        Host.report(hub, "close")
    }

    @Test
    fun aCameraTakenAwayWhileLiveStops() {
        Host.phone()
        val activity = Host.live("4321")
        shadowOf(activity.getSystemService(CameraManager::class.java)).triggerDisconnect()
        Host.until("the login panel") { Host.loginShows(activity) }
        assertEquals("De camera ging dicht", Host.status(activity).text)
    }
}
