package expo.modules.mpv

import expo.modules.kotlin.Promise

class ExpoMpvModuleAsync10PromiseAction: (Array<Any>, Promise) -> Unit {
  override fun invoke(args: Array<Any>, promise: Promise) =
    (promise as Any as ExpoMpvView).stop()
}
