/*
 * Gives the KClass of seekBy's first argument, the view at args[0].
 */
package expo.modules.mpv

import kotlin.reflect.KClass

/**
 * Declares ExpoMpvView, matching the cast of args[0] in ExpoMpvModuleSeekByAction.
 */
object ExpoMpvModuleSeekByViewClass: () -> KClass<*> {
  override fun invoke(): KClass<*> = ExpoMpvView::class
}
