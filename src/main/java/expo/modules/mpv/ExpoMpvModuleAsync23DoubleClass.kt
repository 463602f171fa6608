package expo.modules.mpv

import kotlin.reflect.KClass

/**
 * Declares Double for args[1] of ExpoMpvModuleAsync24Action.
 */
object ExpoMpvModuleAsync23DoubleClass: () -> KClass<*> {
  override fun invoke(): KClass<*> = Double::class
}
