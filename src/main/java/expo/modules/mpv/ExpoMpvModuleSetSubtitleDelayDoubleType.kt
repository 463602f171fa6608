/*
 * Gives the KType of setSubtitleDelay's seconds, args[1], read through Number.
 */
package expo.modules.mpv

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ExpoMpvModuleSetSubtitleDelayDoubleType : (() -> KType) {
  override fun invoke(): KType = typeOf<Double>()
}
