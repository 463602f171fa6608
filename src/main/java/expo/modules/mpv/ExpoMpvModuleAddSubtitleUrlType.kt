/*
 * Gives the KType of addSubtitle's url, args[1], which the body casts to non-null String.
 */
package expo.modules.mpv

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Non-nullable String type, so a null value is rejected here.
 */
object ExpoMpvModuleAddSubtitleUrlType : (() -> KType) {
  override fun invoke(): KType = typeOf<String>()
}
