/*
 * Resolves the promise with the view's "sid" and "aid" map, the same value the plain body returns;
 * only args[0] is read.
 */
package expo.modules.mpv

import expo.modules.kotlin.Promise

class ExpoMpvModuleGetCurrentTrackIdsPromiseAction : (Array<Any?>, Promise) -> Unit {
  override operator fun invoke(args: Array<Any?>, promise: Promise) {
    // Promise variant of the view function: the view comes first in args, as in the plain variant
    val view = (args[0] as ExpoMpvView)
    
    // The promise is resolved with the returned track ids.
    promise.resolve(view.getCurrentTrackIds())
  }
}
