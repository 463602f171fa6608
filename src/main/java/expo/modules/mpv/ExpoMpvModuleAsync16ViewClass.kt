package expo.modules.mpv

import kotlin.reflect.KClass

/**
 * Declares ExpoMpvView, matching the cast of args[0] in ExpoMpvModuleAsync18Action.
 */
object ExpoMpvModuleAsync16ViewClass: () -> KClass<*> {
  override fun invoke(): KClass<*> = ExpoMpvView::class
}
