/*
 * Passes the Boolean unchanged to the view's setMuted.
 */
package expo.modules.mpv

object ExpoMpvModuleDefinitionSetMuted: (ExpoMpvView, Boolean) -> Unit {
  override fun invoke(view: ExpoMpvView, value: Boolean) = view.setMuted(value)
}
