package expo.modules.mpv

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ExpoMpvModuleAsyncFunction47 : (() -> KType) {
  override fun invoke(): KType = typeOf<Double>()
}
