package provider

import model.DownloadInfo

/**
 * Hears of download events.
 */
fun interface DownloadEventListener {
    fun onWaitingNetwork(download: DownloadInfo)
}
