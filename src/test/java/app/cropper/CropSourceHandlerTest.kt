/*
 * Checks under Robolectric how CropSourceHandler reacts to each image source and to a failure. A
 * camera source writes a temporary png into the cache and launches image capture aimed at that
 * file's content uri. A gallery source opens a content picker for images. With kind 1, the handler
 * passes a throwable on to a FailureHandler.
 */
package app.cropper

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import callback.FailureHandler
import com.bumptech.glide.FileUris
import com.canhub.cropper.CropImageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CropSourceHandlerTest {
    /**
     * Only receiver and kind vary between cases; the other arguments are fixed for every handler
     * built here.
     */
    private fun handler(receiver: Any, kind: Int) =
        CropSourceHandler(1, receiver, receiver.javaClass, "onSource", "onSource(Ljava/lang/Object;)V", 0, kind)

    @Test
    fun cameraWritesTempFileAndLaunchesCaptureGalleryPicksImagesOtherKindsReportFailure() {
        val activity = Robolectric.buildActivity(CropImageActivity::class.java).setup().get()
        // For the camera source, invoke returns Unit, and its effects are the new file and the
        // started capture activity.
        assertEquals(Unit, handler(activity, 0).invoke(ImageSource.CAMERA))
        val file = activity.cacheDir.listFiles()!!.single { it.name.startsWith("tmp_image_file") }
        assertTrue(file.name.endsWith(".png"))
        // The stored uri is the content uri of the temp file.
        assertEquals(FileUris.getContentUri(activity, file), activity.cameraImageUri)
        val camera = shadowOf(activity).nextStartedActivity
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The same uri goes out as the capture output, so the photo is written where the activity
        // later reads it.
        assertEquals(activity.cameraImageUri, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java))

        // nextStartedActivity removes each intent it returns, so this reads the gallery intent and
        // not the camera one again.
        handler(activity, 0).invoke(ImageSource.GALLERY)
        val picker = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertEquals("image/*", picker.type)

        val errors = ArrayList<Throwable>()
        val error = IllegalStateException("crop failed")
        // Kind 1 accepts the same invoke but treats its argument as an error and hands that exact
        // instance to the handler.
        assertEquals(Unit, handler(FailureHandler { errors.add(it) }, 1).invoke(error))
        assertSame(error, errors.single())
    }
}
