package io.soundboard.cam

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in Robolectric, its host here, against the hub at BuildConfig.HUB (README: "Start").
 * It does what a user does: types -Dcode and -Dname, presses Verbinden, then Stoppen, and after each
 * step prints what the screen shows and writes target/screen-<step>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        Host.phone()
        val activity = Host.launch().get()
        show(activity, "open")
        Host.connect(activity, System.getProperty("code", "1234"), System.getProperty("name", "Camera 1"))
        Host.until("an answer from the hub", 25) { Host.liveShows(activity) || Host.status(activity).text != "Verbinden..." }
        show(activity, "connect")
        if (!Host.liveShows(activity)) return
        Host.until("the capture session", 10) { Host.state<Any>(activity, "request") != null }
        Thread.sleep(2500)
        show(activity, "live")
        Host.button(activity, "Stoppen").performClick()
        Host.until("the login panel") { Host.loginShows(activity) }
        show(activity, "stop")
    }

    private fun show(activity: MainActivity, step: String) {
        val spinner = Host.spinners(activity).first { it.isShown }
        println("screen $step: panel=${if (Host.liveShows(activity)) "live" else "login"} camera=${spinner.selectedItem}" +
            if (Host.loginShows(activity)) " status=\"${Host.status(activity).text}\"" else "")
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen-$step.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
