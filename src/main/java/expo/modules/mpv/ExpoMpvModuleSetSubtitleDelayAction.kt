/*
 * Reads args[1] as any number widened to Double and has the view write it to sub-delay.
 */
package expo.modules.mpv

class ExpoMpvModuleSetSubtitleDelayAction : (Array<Any?>) -> Unit {
  override operator fun invoke(args: Array<Any?>) {
    val view = (args[0] as ExpoMpvView)
    val delay = (args[1] as Number).toDouble()

    view.setSubtitleDelay(delay)
  }
}
