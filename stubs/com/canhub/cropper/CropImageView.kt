// Stand-in for the image cropper library's CropImageView: shows the image at a uri.
package com.canhub.cropper

import android.content.Context
import android.net.Uri
import android.widget.ImageView

class CropImageView(context: Context) : ImageView(context) {
    var imageUri: Uri? = null
        private set

    fun setImageUriAsync(uri: Uri) {
        imageUri = uri
        // Shows the uri on the next frame with no background decoding, unlike the library's async
        // loading.
        post { setImageURI(uri) }
    }
}
