/*
 * Passes the Double unchanged to the view's setVolume, with no range check here.
 */
package expo.modules.mpv

object ExpoMpvModuleDefinitionSetVolume: (ExpoMpvView, Double) -> Unit {
  override fun invoke(view: ExpoMpvView, value: Double) = view.setVolume(value)
}
