/*
 * Error codes that ErrorCallback.onError receives when a download request fails.
 */
package api

/**
 * Errors reported to a download request's caller.
 */
enum class DownloadError {
    ENQUEUE_NOT_SUCCESSFUL
}
