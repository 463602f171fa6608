/*
 * Casts the five addSubtitle arguments and passes them to the view in order.
 */
package expo.modules.mpv

/**
 * Expects args in order: view, url, flag, title, lang.
 */
class ExpoMpvModuleAddSubtitleAction : (Array<Any?>) -> Unit {
  override operator fun invoke(args: Array<Any?>) {
    val view = (args[0] as ExpoMpvView)
    // A null url, or a value that is not a String, throws at this cast before the view is reached.
    val url = (args[1] as String)
    // Flag may be null; the call below supplies the default.
    val flag = (args[2] as String?)
    val title = (args[3] as String?)
    val lang = (args[4] as String?)

    // A null flag becomes "auto"; title and lang stay null.
    view.addSubtitle(url, flag ?: "auto", title, lang)
  }
}
