// Stand-in for react-native-fs's download task: copies a url's body into a file, then reports the result.
package com.rnfs

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * a: what to fetch and whom to tell; c: the result.
 */
class c_2(val a: Params) {
    val c: Result = Result()

    /** h is told the result. */
    class Params(val url: URL, val file: File, val h: Callback)

    fun interface Callback {
        fun a(result: Result)
    }

    /** c: the failure, if any. */
    class Result {
        var statusCode: Int = 0
        var bytesWritten: Long = 0L
        var c: Exception? = null
    }

    companion object {
        /** Fetches params.url into params.file, filling result; throws on failure. */
        fun a(task: c_2, params: Params, result: Result) {
            val connection = params.url.openConnection()
            if (connection is HttpURLConnection) {
                result.statusCode = connection.responseCode
            }
            connection.getInputStream().use { input ->
                params.file.outputStream().use { output -> result.bytesWritten = input.copyTo(output) }
            }
        }
    }
}
