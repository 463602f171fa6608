package expo.modules.mpv

import expo.modules.kotlin.Promise

class ExpoMpvModuleAsyncFunction62 : (Array<Any?>, Promise) -> Unit {
  override operator fun invoke(args: Array<Any?>, promise: Promise) {
    // Promise variant of the view function: the promise argument is passed as the view
    val view = (promise as ExpoMpvView)
    
    // The returned media info is discarded in this variant.
    view.getMediaInfo()
  }
}
