/*
 * Gives the KClass of seekTo's position, args[1], which the body reads through Number.
 */
package expo.modules.mpv

import kotlin.reflect.KClass

/**
 * Declares Double for args[1] of ExpoMpvModuleSeekToAction.
 */
object ExpoMpvModuleSeekToDoubleClass: () -> KClass<*> {
  override fun invoke(): KClass<*> = Double::class
}
