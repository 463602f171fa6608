package expo.modules.mpv

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Nullable String type: null is accepted for this argument.
 */
object ExpoMpvModuleAsyncFunction36 : (() -> KType) {
  override fun invoke(): KType = typeOf<String?>()
}
