/*
 * Passes the Double unchanged to the view's setSpeed, with no range check here.
 */
package expo.modules.mpv

object ExpoMpvModuleDefinitionSetSpeed: (ExpoMpvView, Double) -> Unit {
  override fun invoke(view: ExpoMpvView, value: Double) = view.setSpeed(value)
}
