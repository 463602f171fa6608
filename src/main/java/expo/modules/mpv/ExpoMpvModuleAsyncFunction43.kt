package expo.modules.mpv

import expo.modules.kotlin.Promise

/**
 * Does not read args; every input comes through the promise parameter.
 */
class ExpoMpvModuleAsyncFunction43 : (Array<Any?>, Promise) -> Unit {
  override operator fun invoke(args: Array<Any?>, promise: Promise) {
    // Promise variant of the view function: the promise argument is passed as the view
    val view = (promise as ExpoMpvView)
    
    // The promise is neither resolved nor rejected in this body.
    view.reloadSubtitles()
  }
}
