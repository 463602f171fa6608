/*
 * Has the view run mpv's sub-reload command, which it sends with no track id.
 */
package expo.modules.mpv

class ExpoMpvModuleReloadSubtitlesAction : (Array<Any?>) -> Unit {
  override operator fun invoke(args: Array<Any?>) {
    // Reads only args[0]; any further entries are ignored.
    val view = (args[0] as ExpoMpvView)
    
    view.reloadSubtitles()
  }
}
