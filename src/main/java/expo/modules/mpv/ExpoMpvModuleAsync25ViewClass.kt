package expo.modules.mpv

import kotlin.reflect.KClass

/**
 * Declares ExpoMpvView, matching the cast of args[0] in ExpoMpvModuleAsync27Action.
 */
object ExpoMpvModuleAsync25ViewClass: () -> KClass<*> {
  override fun invoke(): KClass<*> = ExpoMpvView::class
}
