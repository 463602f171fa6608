/*
 * Handles one call in one of two modes chosen by kind. With kind 0 the argument is an image source
 * and the receiver a crop activity: ordinal 0 opens the camera into a new temporary PNG in the
 * cache directory, ordinal 1 opens the picker for any image type. Other kinds pass the argument,
 * as a Throwable, to the receiver's error handler.
 */
package app.cropper

import android.net.Uri
import callback.FailureHandler
import com.canhub.cropper.CropImageActivity
import java.io.File

class CropSourceHandler(
  arity: Int,
  receiver: Any?,
  owner: Class<*>,
  name: String,
  signature: String,
  flags: Int,
  val kind: Int,
) : kotlin.jvm.internal.FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), Function1<Any?, Any?> {
  override fun invoke(p1: Any?): Any {
    when (kind) {
      0 -> {
        val source = p1 as ImageSource
        val activity = receiver as CropImageActivity
        when (source.ordinal) {
          0 -> {
            // camera: the picture is written into a temporary file in the cache directory
            val file = File.createTempFile("tmp_image_file", ".png", activity.cacheDir)
            file.createNewFile()
            file.deleteOnExit()
            val uri: Uri = com.bumptech.glide.FileUris.getContentUri(activity, file)
            // Kept on the activity before launching; the same uri is the camera's write target.
            activity.cameraImageUri = uri
            activity.takePictureLauncher.launch(uri)
          }
          1 -> activity.pickImageLauncher.launch("image/*")
          else -> throw NoWhenBranchMatchedException()
        }
      }
      else -> (receiver as FailureHandler).handleError(p1 as Throwable)
    }
    return Unit
  }
}
