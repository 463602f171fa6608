/*
 * Gives the KType of removeSubtitle's track id, args[1], which the view sends as text.
 */
package expo.modules.mpv

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Int type; the matching body reads it through Number.
 */
object ExpoMpvModuleRemoveSubtitleIntType : (() -> KType) {
  override fun invoke(): KType = typeOf<Int>()
}
