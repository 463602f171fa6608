// Stand-in for androidx.media3's FlacStreamMetadata: maps a time to a sample number.
package androidx.media3.extractor

class FlacStreamMetadata(val sampleRate: Int) {
    /**
     * No clamping here, where the library limits the result to the stream's sample range.
     */
    fun getSampleNumber(timeUs: Long): Long = timeUs * sampleRate / 1_000_000L
}
