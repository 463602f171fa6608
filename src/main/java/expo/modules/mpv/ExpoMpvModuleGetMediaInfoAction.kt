/*
 * Returns the view's media info map of path, filename, title and idle as the call's result.
 */
package expo.modules.mpv

class ExpoMpvModuleGetMediaInfoAction : (Array<Any?>) -> Any? {
  override operator fun invoke(args: Array<Any?>): Any? {
    val view = (args[0] as ExpoMpvView)
    
    // The view's result becomes the function's return value unchanged.
    return view.getMediaInfo()
  }
}
