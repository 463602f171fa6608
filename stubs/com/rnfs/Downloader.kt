// Stand-in for react-native-fs's download task: copies a url's body into a file, then reports the result.
package com.rnfs

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * params: what to fetch and whom to tell; result: the result.
 */
class Downloader(val params: DownloadParams) {
    val result: DownloadResult = DownloadResult()

    /** Fetches params.url into params.file, filling result; throws on failure. */
    fun download(params: DownloadParams, result: DownloadResult) {
        // Never calls params.onTaskCompleted or sets result.exception; in react-native-fs the task
        // does both after downloading.
        val connection = params.url.openConnection()
        if (connection is HttpURLConnection) {
            result.statusCode = connection.responseCode
        }
        connection.getInputStream().use { input ->
            params.file.outputStream().use { output -> result.bytesWritten = input.copyTo(output) }
        }
    }
}

/** onTaskCompleted is told the result. */
class DownloadParams(val url: URL, val file: File, val onTaskCompleted: OnTaskCompleted) {
    fun interface OnTaskCompleted {
        fun onTaskCompleted(result: DownloadResult)
    }
}

/** exception: the failure, if any. */
class DownloadResult {
    var statusCode: Int = 0
    var bytesWritten: Long = 0L
    var exception: Exception? = null
}
