/*
 * Sets the volume; the view sends the Double to mpv's volume property as text, such as "80.0".
 */
package expo.modules.mpv

class ExpoMpvModuleSetVolumeAction: (Array<Any>) -> Unit {
  /**
   * Any numeric args[1] works, and the value is not clamped before reaching the view.
   */
  override fun invoke(args: Array<Any>) =
    ((args[0] as ExpoMpvView).setVolume((args[1] as Number).toDouble()))
}
