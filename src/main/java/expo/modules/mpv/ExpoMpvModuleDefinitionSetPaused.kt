/*
 * Turns a paused flag into a call: true pauses the view, false plays it.
 */
package expo.modules.mpv

object ExpoMpvModuleDefinitionSetPaused: (ExpoMpvView, Boolean) -> Unit {
  override fun invoke(view: ExpoMpvView, value: Boolean) =
    if (value) view.pause() else view.play()
}
