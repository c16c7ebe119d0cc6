package io.soundboard.cam

import android.Manifest
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaFormat
import android.os.Looper
import android.util.Range
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.net.URI
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.StreamConfigurationMapBuilder
import stubs.HubStandIn

/** The host's part, as Android does it on a phone: cameras, encoder, permission, window, clock. */
object Host {
    val active = Rect(0, 0, 4000, 3000)

    fun camera(id: String, facing: Int?, sensor: Int = 90) {
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).apply {
            facing?.let { set(CameraCharacteristics.LENS_FACING, it) }
            set(CameraCharacteristics.SENSOR_ORIENTATION, sensor)
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, active)
            set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30)))
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(Size(1920, 1080)).addOutputSize(Size(1440, 1080)).addOutputSize(Size(640, 480)).build())
        }
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)).addCamera(id, chars)
    }

    /** A back and a front camera, the passthrough encoder, and the camera permission granted by the user. */
    fun phone(grant: Boolean = true) {
        camera("0", CameraCharacteristics.LENS_FACING_BACK, 90)
        camera("1", CameraCharacteristics.LENS_FACING_FRONT, 270)
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
            ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16) { input, output -> output.put(input) })
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    }

    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Launches, joins the hub with the code and waits for the capture session's repeating request. */
    fun live(code: String, controller: ActivityController<MainActivity> = launch()): MainActivity {
        val activity = controller.get()
        connect(activity, code, "Anna")
        until("the capture session") { state<Any>(activity, "request") != null }
        return activity
    }

    /** The stand-in hub at the port of the address that the app is built with. */
    fun hub(code: String) = HubStandIn(code, URI(BuildConfig.HUB).port)

    /** Runs the main looper until the condition holds. */
    fun until(what: String, seconds: Int = 10, condition: () -> Boolean) {
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    /** The hub's next report that starts with the prefix; the ones before it are passed over. */
    fun report(hub: HubStandIn, prefix: String): String {
        var line: String? = null
        until("the hub to report $prefix") { line = hub.reports.poll(); line?.startsWith(prefix) == true }
        return line!!
    }

    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    fun all(activity: MainActivity) = views(activity.window.decorView)
    fun field(activity: MainActivity, hint: String) = all(activity).filterIsInstance<EditText>().first { it.hint == hint }
    fun button(activity: MainActivity, text: String) = all(activity).filterIsInstance<Button>().first { it.text == text }
    fun spinners(activity: MainActivity) = all(activity).filterIsInstance<Spinner>()
    fun status(activity: MainActivity) = all(activity).filterIsInstance<TextView>()
        .first { it !is Button && it !is EditText && it.currentTextColor == 0xFFf5b942.toInt() }
    fun loginShows(activity: MainActivity) = field(activity, "Code").isShown
    fun liveShows(activity: MainActivity) = button(activity, "Stoppen").isShown

    /** Types the code and name and presses Verbinden, as the user does. */
    fun connect(activity: MainActivity, code: String, name: String) {
        field(activity, "Code").setText(code)
        field(activity, "Naam").setText(name)
        button(activity, "Verbinden").performClick()
    }

    /** Private state of the activity, read as a debugger would. */
    @Suppress("UNCHECKED_CAST")
    fun <T> state(activity: MainActivity, name: String): T? =
        MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(activity) as T?
}
