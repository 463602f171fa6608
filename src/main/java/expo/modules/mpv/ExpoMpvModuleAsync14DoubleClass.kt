package expo.modules.mpv

import kotlin.reflect.KClass

/**
 * Declares Double for args[1] of ExpoMpvModuleAsync15Action.
 */
object ExpoMpvModuleAsync14DoubleClass: () -> KClass<*> {
  override fun invoke(): KClass<*> = Double::class
}
