/*
 * Passes the Boolean unchanged to the view's setLooping.
 */
package expo.modules.mpv

object ExpoMpvModuleDefinitionSetLooping: (ExpoMpvView, Boolean) -> Unit {
  override fun invoke(view: ExpoMpvView, value: Boolean) = view.setLooping(value)
}
