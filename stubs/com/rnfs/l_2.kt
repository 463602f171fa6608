// Stand-in for react-native-fs's upload task: posts a file's bytes to a url, then reports the result.
package com.rnfs

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * a: what to send and whom to tell; b: the result.
 */
class l_2(val a: Params) {
    val b: Result = Result()

    /** g is told the result. */
    class Params(val url: URL, val file: File, val g: Callback)

    fun interface Callback {
        fun b(result: Result)
    }

    /** c: the failure, if any. */
    class Result {
        var statusCode: Int = 0
        var body: String? = null
        var c: Exception? = null
    }

    companion object {
        /** Posts params.file to params.url, filling the task's result; throws on failure. */
        fun a(task: l_2, params: Params) {
            val connection = params.url.openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setFixedLengthStreamingMode(params.file.length())
                connection.outputStream.use { output -> params.file.inputStream().use { it.copyTo(output) } }
                task.b.statusCode = connection.responseCode
                task.b.body = connection.inputStream.use { it.readBytes().decodeToString() }
            } finally {
                connection.disconnect()
            }
        }
    }
}
