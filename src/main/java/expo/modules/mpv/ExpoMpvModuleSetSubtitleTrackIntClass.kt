/*
 * Gives the KClass of setSubtitleTrack's id, args[1], which the view writes to sid.
 */
package expo.modules.mpv

import kotlin.reflect.KClass

/**
 * Declares Int, but the action reads args[1] through Number, so a Double also passes.
 */
object ExpoMpvModuleSetSubtitleTrackIntClass: () -> KClass<*> {
  override fun invoke(): KClass<*> = Int::class
}
