// Stand-in for the image cropper library's CropOverlayView: keeps the crop window and the image bounds it draws.
package com.canhub.cropper

import android.content.Context
import android.graphics.RectF
import android.view.View

class CropOverlayView(context: Context) : View(context) {
    val cropWindowRect = RectF()
    var boundsPoints = FloatArray(8)
        private set
    var viewWidth = 0
        private set
    var viewHeight = 0
        private set

    fun setCropWindowRect(rect: RectF) {
        cropWindowRect.set(rect)
    }

    /** Sets the image bounds: the view size and the 8 corner coordinates of the bitmap. */
    fun setImageBounds(width: Int, height: Int, points: FloatArray) {
        viewWidth = width
        viewHeight = height
        boundsPoints = points.copyOf()
    }
}
