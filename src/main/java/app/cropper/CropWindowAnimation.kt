/*
 * Animates the crop window, the overlay's image-bound points and the image matrix together from a
 * start state to an end state. The caller fills the start and end fields before starting. Each
 * frame interpolates every value by the animation's timing, pushes the rect and points to the
 * overlay, writes the matrix values into the image view and redraws both.
 */
package app.cropper

import android.graphics.RectF
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ImageView
import com.canhub.cropper.CropOverlayView
import math.Interpolation

class CropWindowAnimation(val imageView: ImageView, val cropOverlay: CropOverlayView) :
  Animation(), Animation.AnimationListener {
  // start and end values for the points passed to the crop overlay
  val startPoints = FloatArray(8)
  val endPoints = FloatArray(8)

  // start, end rectangle values for animated cropper-window size change.
  val startRect = RectF()
  val endRect = RectF()

  // start and end values of the image matrix
  val startMatrix = FloatArray(9)
  val endMatrix = FloatArray(9)

  /**
   * Runs 300 ms with ease-in-out timing. fillAfter keeps the last frame's transformation applied
   * after the end, and the object listens to its own events.
   */
  init {
    duration = 300
    fillAfter = true
    interpolator = AccelerateDecelerateInterpolator()
    setAnimationListener(this)
  }

  public override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
    val rect = RectF()
    rect.left = Interpolation.interpolate(endRect.left, startRect.left, interpolatedTime, startRect.left)
    rect.top = Interpolation.interpolate(endRect.top, startRect.top, interpolatedTime, startRect.top)
    rect.right = Interpolation.interpolate(endRect.right, startRect.right, interpolatedTime, startRect.right)
    rect.bottom = Interpolation.interpolate(endRect.bottom, startRect.bottom, interpolatedTime, startRect.bottom)
    // New arrays are built each frame, so the start and end fields stay as the caller set them for
    // the whole run.
    val points = FloatArray(8)
    for (i in 0..7) {
      points[i] = Interpolation.interpolate(endPoints[i], startPoints[i], interpolatedTime, startPoints[i])
    }
    cropOverlay.setCropWindowRect(rect)
    cropOverlay.setImageBounds(imageView.width, imageView.height, points)
    cropOverlay.invalidate()

    val matrix = FloatArray(9)
    for (i in 0..8) {
      matrix[i] = Interpolation.interpolate(endMatrix[i], startMatrix[i], interpolatedTime, startMatrix[i])
    }
    imageView.imageMatrix.setValues(matrix)
    imageView.invalidate()
  }

  override fun onAnimationStart(animation: Animation) {
  }

  /**
   * Detaches this animation from the image view once it finishes.
   */
  override fun onAnimationEnd(animation: Animation) {
    imageView.clearAnimation()
  }

  override fun onAnimationRepeat(animation: Animation) {
  }
}
