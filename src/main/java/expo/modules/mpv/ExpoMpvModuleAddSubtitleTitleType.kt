/*
 * Gives the KType of addSubtitle's title, args[3]; the view sends "" when only lang is set.
 */
package expo.modules.mpv

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Nullable String type: null is accepted for this argument.
 */
object ExpoMpvModuleAddSubtitleTitleType : (() -> KType) {
  override fun invoke(): KType = typeOf<String?>()
}
