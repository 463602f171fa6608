// Stand-in for androidx.media3's FragmentedMp4Extractor: its track hook, which keeps the track as parsed.
package androidx.media3.extractor.mp4

open class FragmentedMp4Extractor {
    open fun modifyTrack(track: Track?): Track? = track
}
