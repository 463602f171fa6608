package expo.modules.mpv

import kotlin.reflect.KClass

/**
 * Declares Double for args[1] of ExpoMpvModuleAsync21Action.
 */
object ExpoMpvModuleAsync20DoubleClass: () -> KClass<*> {
  override fun invoke(): KClass<*> = Double::class
}
