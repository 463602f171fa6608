/*
 * Gives the KClass of seekBy's offset, args[1], which the body reads through Number.
 */
package expo.modules.mpv

import kotlin.reflect.KClass

/**
 * Declares Double for args[1] of ExpoMpvModuleSeekByAction.
 */
object ExpoMpvModuleSeekByDoubleClass: () -> KClass<*> {
  override fun invoke(): KClass<*> = Double::class
}
