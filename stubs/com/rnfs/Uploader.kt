// Stand-in for react-native-fs's upload task: posts a file's bytes to a url, then reports the result.
package com.rnfs

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * params: what to send and whom to tell; result: the result.
 */
class Uploader(val params: UploadParams) {
    val result: UploadResult = UploadResult()

    /** Posts params.file to params.url, filling result; throws on failure. */
    fun upload(params: UploadParams) {
        val connection = params.url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setFixedLengthStreamingMode(params.file.length())
            // Sends the raw file bytes, where react-native-fs by default builds a multipart form
            // from the files, fields and headers of its params.
            connection.outputStream.use { output -> params.file.inputStream().use { it.copyTo(output) } }
            result.statusCode = connection.responseCode
            result.body = connection.inputStream.use { it.readBytes().decodeToString() }
        } finally {
            connection.disconnect()
        }
    }
}

/** onUploadComplete is told the result. */
class UploadParams(val url: URL, val file: File, val onUploadComplete: OnUploadComplete) {
    fun interface OnUploadComplete {
        fun onUploadComplete(result: UploadResult)
    }
}

/** exception: the failure, if any. */
class UploadResult {
    var statusCode: Int = 0
    var body: String? = null
    var exception: Exception? = null
}
