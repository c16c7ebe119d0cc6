package io.soundboard.cam

import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.os.Looper
import android.util.Size
import android.view.Surface
import android.view.View.MeasureSpec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** The rules that the live jobs rest on, where a fault would slip past the jobs' own tests. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun streamTurnUndoesSensorAndDisplayRotationPerFacing() {
        Host.phone()
        val activity = Host.launch().get()
        val turns = { (0..3).map { shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(it); activity.streamTurn() } }
        assertEquals(listOf(270, 0, 90, 180), turns())
        Host.spinners(activity)[0].setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(90, 0, 270, 180), turns())
    }

    private fun choose(active: Rect?, vararg sizes: Size): Size {
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).apply {
            active?.let { set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, it) }
            if (sizes.isNotEmpty()) set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                sizes.fold(StreamConfigurationMapBuilder.newBuilder()) { b, s -> b.addOutputSize(s) }.build())
        }
        val activity = Host.launch().get()
        return MainActivity::class.java.getDeclaredMethod("chooseSize", CameraCharacteristics::class.java)
            .apply { isAccessible = true }.invoke(activity, chars) as Size
    }

    @Test
    fun chooseSizeTakesTheSensorsShapeNearest1080pWithin1920() {
        val sizes = arrayOf(Size(1920, 1080), Size(1440, 1080), Size(1920, 1440), Size(640, 480), Size(4000, 3000))
        assertEquals(Size(1440, 1080), choose(Rect(0, 0, 4000, 3000), *sizes))
        assertEquals(Size(1920, 1080), choose(Rect(0, 0, 3840, 2160), *sizes))
        assertEquals(Size(1440, 1080), choose(null, *sizes))
        assertEquals(Size(3840, 2880), choose(Rect(0, 0, 4000, 3000), Size(4000, 2250), Size(3840, 2880)))
        assertEquals(Size(1280, 720), choose(Rect(0, 0, 4000, 3000)))
    }

    @Test
    fun fitPreviewKeepsTheStreamsShapeTurnedToTheBox() {
        val preview = FitPreview(Host.launch().get())
        val measure = { w: Int, h: Int ->
            preview.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST))
            Size(preview.measuredWidth, preview.measuredHeight)
        }
        assertEquals(Size(1000, 800), measure(1000, 800))
        preview.setAspectRatio(1920, 1080)
        assertEquals(Size(1600, 900), measure(2000, 900))
        assertEquals(Size(562, 1000), measure(1000, 1000))
        assertEquals(Size(1080, 1920), measure(1080, 2400))
        assertEquals(Size(720, 1280), measure(1000, 1280))
    }
}
