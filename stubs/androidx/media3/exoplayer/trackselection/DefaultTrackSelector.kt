// Stand-in for androidx.media3's DefaultTrackSelector: builds the per-track info list of a track group.
package androidx.media3.exoplayer.trackselection

import androidx.media3.common.TrackGroup

class DefaultTrackSelector {
    class Parameters

    /** One track of a group on a renderer, with its format support flags. */
    class TrackInfo(val rendererIndex: Int, val group: TrackGroup, val trackIndex: Int, val formatSupport: Int, val parameters: Parameters) {
        interface Factory {
            fun create(rendererIndex: Int, group: TrackGroup?, formatSupports: IntArray?): List<Any?>
        }
    }

    companion object {
        fun createTrackInfos(parameters: Parameters, rendererIndex: Int, group: TrackGroup?, formatSupports: IntArray?): List<Any?> {
            if (group == null) return emptyList()
            return List(group.length) { TrackInfo(rendererIndex, group, it, formatSupports?.getOrNull(it) ?: 0, parameters) }
        }
    }
}
