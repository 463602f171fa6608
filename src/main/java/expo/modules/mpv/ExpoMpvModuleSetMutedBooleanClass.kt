/*
 * Gives the KClass of setMuted's flag, args[1], which the body casts strictly to Boolean.
 */
package expo.modules.mpv

import kotlin.reflect.KClass

/**
 * Declares Boolean for args[1] of ExpoMpvModuleSetMutedAction.
 */
object ExpoMpvModuleSetMutedBooleanClass: () -> KClass<*> {
  override fun invoke(): KClass<*> = Boolean::class
}
