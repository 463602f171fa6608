/*
 * Gives the KType of getPlaybackInfo's one argument, the view at args[0].
 */
package expo.modules.mpv

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Non-null view type, so a null view argument fails conversion.
 */
object ExpoMpvModuleGetPlaybackInfoViewType : (() -> KType) {
  override fun invoke(): KType = typeOf<ExpoMpvView>()
}
