/*
 * Drives CropWindowAnimation frame by frame under Robolectric. It checks that the crop rect, the
 * eight bound points and the image matrix move linearly from their start values to their end
 * values. It also checks that the overlay reports the image view's size and that ending the
 * animation removes it from the view.
 */
package app.cropper

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.view.animation.Transformation
import android.widget.ImageView
import com.canhub.cropper.CropOverlayView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CropWindowAnimationTest {
    @Test
    fun framesMoveRectPointsAndMatrixFromStartToEndAndEndClearsTheAnimation() {
        val context = RuntimeEnvironment.getApplication()
        val imageView = ImageView(context)
        // The MATRIX scale type makes the view keep the matrix set on it.
        imageView.scaleType = ImageView.ScaleType.MATRIX
        imageView.setImageBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888))
        imageView.imageMatrix = Matrix().apply { setScale(2f, 2f) }
        // The view is laid out at 200 by 100, and the overlay must report that size on every
        // frame.
        imageView.layout(0, 0, 200, 100)
        val overlay = CropOverlayView(context)
        val animation = CropWindowAnimation(imageView, overlay)
        // 300 ms is the duration the animation sets for itself.
        assertEquals(300L, animation.duration)
        animation.startRect.set(0f, 0f, 100f, 100f)
        animation.endRect.set(10f, 20f, 110f, 220f)
        // Eight floats hold four x,y pairs; start point i is i and end point i is 3i.
        for (i in 0..7) {
            animation.startPoints[i] = i.toFloat()
            animation.endPoints[i] = 3f * i
        }
        Matrix().apply { setScale(2f, 2f) }.getValues(animation.startMatrix)
        // The end values are [4,0,10,0,6,20,0,0,1]: scale 4 and 6, then translation 10 and 20. The
        // start values are [2,0,0,0,2,0,0,0,1].
        Matrix().apply { setScale(4f, 6f); postTranslate(10f, 20f) }.getValues(animation.endMatrix)

        val matrix = FloatArray(9)
        // Applies one interpolated time, then checks everything the animation writes.
        fun frame(t: Float, rect: RectF, points: FloatArray, values: FloatArray) {
            animation.applyTransformation(t, Transformation())
            assertEquals(rect, overlay.cropWindowRect)
            assertArrayEquals(points, overlay.boundsPoints, 0.001f)
            assertEquals(200, overlay.viewWidth)
            assertEquals(100, overlay.viewHeight)
            imageView.imageMatrix.getValues(matrix)
            assertArrayEquals(values, matrix, 0.001f)
        }
        frame(0f, RectF(0f, 0f, 100f, 100f), FloatArray(8) { it.toFloat() }, animation.startMatrix)
        // Halfway, each value is the mean of its ends. Left 0 and 10 give 5, bottom 100 and 220
        // give 160, and points i and 3i give 2i. Scale x 2 and 4 give 3, scale y 2 and 6 give 4,
        // and translation 0 to 10 gives 5.
        frame(0.5f, RectF(5f, 10f, 105f, 160f), FloatArray(8) { 2f * it }, floatArrayOf(3f, 0f, 5f, 0f, 4f, 10f, 0f, 0f, 1f))
        frame(1f, RectF(10f, 20f, 110f, 220f), FloatArray(8) { 3f * it }, animation.endMatrix)

        imageView.startAnimation(animation)
        // Calling onAnimationEnd must detach the animation from the image view.
        animation.onAnimationEnd(animation)
        assertNull(imageView.animation)
    }
}
