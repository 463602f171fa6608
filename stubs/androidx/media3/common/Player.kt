// Stand-in for androidx.media3's Player (media3 is not served for the JVM here): only the members this project calls.
package androidx.media3.common

interface Player {
    fun isPlaying(): Boolean

    interface Listener {
        fun onTracksChanged(tracks: Tracks) {}

        fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {}

        fun onEvents(player: Player, events: FlagSet) {}
    }
}
