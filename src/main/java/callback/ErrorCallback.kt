/*
 * A single-method interface, so callers can pass a lambda that takes a DownloadError.
 */
package callback

import api.DownloadError

/**
 * Receives the error of a request that failed.
 */
fun interface ErrorCallback {
    fun onError(error: DownloadError)
}
