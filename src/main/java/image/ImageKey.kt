package image

import android.net.Uri

/** Image cache key: the uri the cached image was loaded from. */
data class ImageKey(val uri: Uri)
