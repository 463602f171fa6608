// Stand-in for the image pipeline's uri predicate: does a cache key belong to the uri.
package com.facebook.imagepipeline.core

import android.net.Uri
import image.ImageKey

class ImagePipeline {
    companion object {
        fun isKeyForUri(uri: Uri, key: ImageKey): Boolean = key.uri == uri
    }
}
