package model

/**
 * A queued download. networkType: 1 or 2 = any network, 3 = Wi-Fi only, 4 = unmetered only.
 */
data class DownloadInfo(val id: Int, val url: String, val networkType: Int)
