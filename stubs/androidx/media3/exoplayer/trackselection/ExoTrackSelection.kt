// Stand-in for androidx.media3's ExoTrackSelection and its Definition.
package androidx.media3.exoplayer.trackselection

interface ExoTrackSelection {
    /**
     * Empty here, where the library's Definition holds a track group and chosen track indices.
     */
    class Definition
}
