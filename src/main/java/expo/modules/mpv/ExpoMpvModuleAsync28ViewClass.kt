package expo.modules.mpv

import kotlin.reflect.KClass

/**
 * Declares ExpoMpvView, matching the cast of args[0] in ExpoMpvModuleAsync30Action.
 */
object ExpoMpvModuleAsync28ViewClass: () -> KClass<*> {
  override fun invoke(): KClass<*> = ExpoMpvView::class
}
