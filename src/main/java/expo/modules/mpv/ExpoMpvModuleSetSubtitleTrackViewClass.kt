/*
 * Gives the KClass of setSubtitleTrack's first argument, the view the body reads at args[0].
 */
package expo.modules.mpv

import kotlin.reflect.KClass

/**
 * Declares ExpoMpvView, matching the cast of args[0] in ExpoMpvModuleSetSubtitleTrackAction.
 */
object ExpoMpvModuleSetSubtitleTrackViewClass: () -> KClass<*> {
  override fun invoke(): KClass<*> = ExpoMpvView::class
}
