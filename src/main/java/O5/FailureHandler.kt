package O5

/** Receives the error of a failed pick or crop. */
fun interface FailureHandler {
    fun handleError(error: Throwable)
}
