/*
 * Seeks relative to the current position: -10.0 makes the view send seek "-10.0" relative.
 */
package expo.modules.mpv

class ExpoMpvModuleSeekByAction: (Array<Any>) -> Unit {
  /**
   * The offset goes through Number, so Int 10 and Double 10.0 both reach seekBy as 10.0.
   */
  override fun invoke(args: Array<Any>) =
    ((args[0] as ExpoMpvView).seekBy((args[1] as Number).toDouble()))
}
