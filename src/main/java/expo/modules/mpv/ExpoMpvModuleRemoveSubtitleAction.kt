/*
 * Reads the track id as any number, truncates it to Int and has the view send sub-remove with it.
 */
package expo.modules.mpv

class ExpoMpvModuleRemoveSubtitleAction : (Array<Any?>) -> Unit {
  override operator fun invoke(args: Array<Any?>) {
    val view = (args[0] as ExpoMpvView)
    // Cast to Number: 2.9 becomes 2, and NaN becomes 0.
    val index = (args[1] as Number).toInt()

    view.removeSubtitle(index)
  }
}
