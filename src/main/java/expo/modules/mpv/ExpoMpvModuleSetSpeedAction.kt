/*
 * Sets playback speed; the view sends the Double to mpv as text, so 1.5 goes as "1.5".
 */
package expo.modules.mpv

class ExpoMpvModuleSetSpeedAction: (Array<Any>) -> Unit {
  /**
   * Any numeric args[1] works; Int 2 arrives as speed 2.0.
   */
  override fun invoke(args: Array<Any>) =
    ((args[0] as ExpoMpvView).setSpeed((args[1] as Number).toDouble()))
}
