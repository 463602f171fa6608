/*
 * Pauses through the view and then resolves with null; if the cast or the view call throws,
 * resolve is never reached.
 */
package expo.modules.mpv

import expo.modules.kotlin.Promise

/**
 * Reads only args[0], the view; the promise is resolved once the view has been driven.
 */
class ExpoMpvModulePausePromiseAction : (Array<Any?>, Promise) -> Unit {
  override operator fun invoke(args: Array<Any?>, promise: Promise) {
    // Promise variant of the view function: the view comes first in args, as in the plain variant
    val view = (args[0] as ExpoMpvView)
    
    view.pause()
    promise.resolve(null)
  }
}
