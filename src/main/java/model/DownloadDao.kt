package model

/**
 * Reads the stored downloads.
 */
fun interface DownloadDao {
    /**
     * The pending downloads, highest priority first.
     */
    fun getPendingSorted(): List<DownloadInfo>
}
