/*
 * Seeks to an absolute position: 30.0 makes the view send seek "30.0" absolute.
 */
package expo.modules.mpv

class ExpoMpvModuleSeekToAction: (Array<Any>) -> Unit {
  /**
   * Reading args[1] as Number accepts any boxed numeric type, so Int 5 seeks to 5.0.
   */
  override fun invoke(args: Array<Any>) =
    ((args[0] as ExpoMpvView).seekTo((args[1] as Number).toDouble()))
}
