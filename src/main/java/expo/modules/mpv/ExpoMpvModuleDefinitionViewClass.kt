/*
 * Returns the KClass of ExpoMpvView on every call, and takes no arguments.
 */
package expo.modules.mpv

import kotlin.reflect.KClass

object ExpoMpvModuleDefinitionViewClass: () -> KClass<*> {
  override fun invoke(): KClass<*> = ExpoMpvView::class
}
