// Stand-in for androidx.media3's SimpleBasePlayer: the static bodies of its listener events and async state callback.
package androidx.media3.common

import com.google.common.util.concurrent.ListenableFuture

abstract class SimpleBasePlayer : Player {
    companion object {
        /** Async function body: the future from target; the input is not used. */
        fun sameFuture(future: ListenableFuture<*>, input: Any?): ListenableFuture<*> = future

        fun notifyTracksChanged(tracks: Tracks, listener: Player.Listener) = listener.onTracksChanged(tracks)

        fun notifyMediaMetadataChanged(mediaMetadata: MediaMetadata, listener: Player.Listener) = listener.onMediaMetadataChanged(mediaMetadata)

        fun notifyEvents(player: SimpleBasePlayer, listener: Player.Listener, events: FlagSet) = listener.onEvents(player, events)
    }
}
