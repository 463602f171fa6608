/*
 * A lambda can implement it, and errors arrive as any Throwable rather than a DownloadError.
 */
package callback

/** Receives the error of a failed pick or crop. */
fun interface FailureHandler {
    fun handleError(error: Throwable)
}
