/*
 * A dialog whose whole content is a frame view that carries a media player reference, plus a
 * handler for posting UI work.
 */
package player

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import androidx.media3.common.Player

/**
 * A fullscreen window that shows a player.
 */
class FullScreenPlayerView(context: Context) : Dialog(context) {
    val binding: Binding = Binding(PlayerHostView(context))
    /**
     * The handler is bound to the main looper, so posted work runs on the UI thread whichever
     * thread posts it.
     */
    val uiHandler: Handler = Handler(Looper.getMainLooper())

    init {
        setContentView(binding.playerView)
    }

    class Binding(val playerView: PlayerHostView)
}

/**
 * The view that hosts the player.
 */
class PlayerHostView(context: Context) : FrameLayout(context) {
    /**
     * The player starts as null.
     */
    var player: Player? = null
}
