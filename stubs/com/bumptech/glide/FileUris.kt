// Stand-in for the image library's helper that gives a file a shareable content uri (FileProvider-like).
package com.bumptech.glide

import android.content.Context
import android.net.Uri
import java.io.File

object FileUris {
    fun getContentUri(context: Context, file: File): Uri =
        Uri.Builder().scheme("content").authority(context.packageName + ".fileprovider")
            .appendPath("root").appendEncodedPath(file.absolutePath.trimStart('/')).build()
}
