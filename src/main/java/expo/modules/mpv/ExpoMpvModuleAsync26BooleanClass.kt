package expo.modules.mpv

import kotlin.reflect.KClass

/**
 * Declares Boolean for args[1] of ExpoMpvModuleAsync27Action.
 */
object ExpoMpvModuleAsync26BooleanClass: () -> KClass<*> {
  override fun invoke(): KClass<*> = Boolean::class
}
