// Stand-in for the image cropper library's CropImageActivity: its camera and gallery launchers, the picked uri and the no-image end.
package com.canhub.cropper

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore

open class CropImageActivity : Activity() {
    /** Output uri of the camera picture, stored before the camera is launched. */
    var cameraImageUri: Uri? = null

    /** The picked image's uri. */
    var pickedImageUri: Uri? = null

    var cropImageView: CropImageView? = null

    /** Takes a picture into the given uri. */
    val takePictureLauncher = ResultLauncher<Uri> {
        // Starts capture with a request code, so its result reaches onActivityResult rather than a
        // launcher callback as in the library.
        startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, it), CAMERA_REQUEST)
    }

    /** Picks content of the given mime type. */
    val pickImageLauncher = ResultLauncher<String> {
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(it), PICK_REQUEST)
    }

    /** Ends the activity with no image. */
    fun finishWithoutImage() {
        setResult(RESULT_CANCELED)
        finish()
    }

    companion object {
        const val CAMERA_REQUEST = 1
        const val PICK_REQUEST = 2
    }
}

/** Stands in for an activity-result launcher: launch(input) launches with that input. */
class ResultLauncher<I>(private val start: (I) -> Unit) {
    fun launch(input: I) = start(input)
}
