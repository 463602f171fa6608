package ranges

/**
 * Inclusive byte window: start and end are both byte offsets inside it.
 */
data class ByteBlockRange(val start: Long, val end: Long)
