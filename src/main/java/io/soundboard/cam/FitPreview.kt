/*
 * A SurfaceView that fixes its buffer to the camera frame size and measures itself to the largest
 * rectangle with that aspect ratio inside the space it is given.
 */
package io.soundboard.cam

import android.content.Context
import android.view.SurfaceView

class FitPreview(context: Context) : SurfaceView(context) {
    private var aspectRatio = 0f
    private var bufferW = 0
    private var bufferH = 0

    fun setAspectRatio(width: Int, height: Int) {
        if (width <= 0 || height <= 0) return
        val next = width / height.toFloat()
        // Skips the relayout when nothing changed.
        if (next == aspectRatio && bufferW == width && bufferH == height) return
        aspectRatio = next
        bufferW = width
        bufferH = height
        holder.setFixedSize(width, height)
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxW = MeasureSpec.getSize(widthMeasureSpec)
        val maxH = MeasureSpec.getSize(heightMeasureSpec)
        if (aspectRatio == 0f) {
            setMeasuredDimension(maxW, maxH)
            return
        }
        // The ratio is inverted when the space is taller than it is wide. Example: with a
        // 1920x1080 buffer and 1000x500 space, 500×1.78 gives 888, so the view is 888x500.
        val displayAspect = if (maxW > maxH) aspectRatio else 1f / aspectRatio
        val (w, h) = if (maxW > maxH * displayAspect) {
            val width = (maxH * displayAspect).toInt().coerceAtLeast(1)
            width to maxH
        } else {
            val height = (maxW / displayAspect).toInt().coerceAtLeast(1)
            maxW to height
        }
        setMeasuredDimension(w, h)
    }
}
