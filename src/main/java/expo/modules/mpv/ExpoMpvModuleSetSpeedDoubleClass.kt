/*
 * Gives the KClass of setSpeed's value, args[1], which the body reads through Number.
 */
package expo.modules.mpv

import kotlin.reflect.KClass

/**
 * Declares Double for args[1] of ExpoMpvModuleSetSpeedAction.
 */
object ExpoMpvModuleSetSpeedDoubleClass: () -> KClass<*> {
  override fun invoke(): KClass<*> = Double::class
}
