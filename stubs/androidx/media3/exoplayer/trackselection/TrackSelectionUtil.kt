// Stand-in for androidx.media3's TrackSelectionUtil: only its factory interface.
package androidx.media3.exoplayer.trackselection

class TrackSelectionUtil {
    fun interface AdaptiveTrackSelectionFactory {
        fun createAdaptiveTrackSelection(definition: ExoTrackSelection.Definition?): ExoTrackSelection
    }
}
