// Stand-in for androidx.media3's RandomTrackSelection: a selection made for a definition by its Factory.
package androidx.media3.exoplayer.trackselection

class RandomTrackSelection(val definition: ExoTrackSelection.Definition?) : ExoTrackSelection {
    class Factory {
        companion object {
            fun createTrackSelection(factory: Factory, definition: ExoTrackSelection.Definition?): ExoTrackSelection = RandomTrackSelection(definition)
        }
    }
}
