// Stand-in for androidx.media3's BinarySearchSeeker: only its timestamp converter interface.
package androidx.media3.extractor

class BinarySearchSeeker {
    fun interface SeekTimestampConverter {
        fun timeUsToTargetTime(timeUs: Long): Long
    }
}
