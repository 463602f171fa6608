package expo.modules.mpv

import kotlin.reflect.KClass

/**
 * Declares Double for args[1] of ExpoMpvModuleAsync18Action.
 */
object ExpoMpvModuleAsync17DoubleClass: () -> KClass<*> {
  override fun invoke(): KClass<*> = Double::class
}
