/*
 * Resumes playback through the view, then resolves the promise with null.
 */
package expo.modules.mpv

import expo.modules.kotlin.Promise

class ExpoMpvModulePlayPromiseAction: (Array<Any>, Promise) -> Unit {
  override fun invoke(args: Array<Any>, promise: Promise) {
    (args[0] as ExpoMpvView).play()
    promise.resolve(null)
  }
}
