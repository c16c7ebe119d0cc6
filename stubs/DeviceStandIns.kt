// Stand-ins for two device pieces that Robolectric lacks and the app calls: the encoder's input
// surface (MediaCodec.createInputSurface, native here) and the window's surface behind a
// SurfaceView. They are registered as Robolectric shadows in src/test/resources/robolectric.properties.
package stubs

import android.graphics.PixelFormat
import android.media.ImageReader
import android.media.MediaCodec
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowSurfaceView

/** Robolectric's MediaCodec, plus an input surface that the camera stand-in can draw frames into. */
@Implements(MediaCodec::class)
class ShadowEncoderSurface : ShadowMediaCodec() {
    @RealObject private lateinit var codec: MediaCodec

    @Implementation
    protected fun createInputSurface(): Surface =
        surface().also { inputs[it] = codec }

    companion object {
        private val inputs = ConcurrentHashMap<Surface, MediaCodec>()

        /** What a camera does to an encoder's input surface: puts one picture into the codec. */
        fun draw(surface: Surface, picture: ByteArray) {
            val codec = inputs[surface] ?: return
            val index = codec.dequeueInputBuffer(1_000_000)
            if (index < 0) return
            codec.getInputBuffer(index)!!.put(picture)
            codec.queueInputBuffer(index, 0, picture.size, System.nanoTime() / 1000, 0)
        }
    }
}

/** Robolectric's SurfaceView, whose holder has a surface that the window creates on attach. */
@Implements(SurfaceView::class)
class ShadowWindowSurfaceView : ShadowSurfaceView() {
    private val windowHolder = object : FakeSurfaceHolder() {
        private val surface = surface()
        override fun getSurface(): Surface = surface
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = windowHolder

    @Implementation
    override fun onAttachedToWindow() {
        windowHolder.callbacks.forEach { it.surfaceCreated(windowHolder) }
    }
}

/** A surface that is valid in both of Robolectric's graphics modes. */
private fun surface(): Surface = ImageReader.newInstance(640, 480, PixelFormat.RGBA_8888, 2).surface
