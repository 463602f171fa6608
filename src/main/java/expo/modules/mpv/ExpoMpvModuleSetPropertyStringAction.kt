/*
 * Passes an mpv property name and string value to the view, which writes them on unchanged with no
 * check of the name.
 */
package expo.modules.mpv

class ExpoMpvModuleSetPropertyStringAction : (Array<Any?>) -> Unit {
  override operator fun invoke(args: Array<Any?>) {
    val view = (args[0] as ExpoMpvView)
    val name = (args[1] as String)
    // Name and value must both be non-null, or the cast throws.
    val value = (args[2] as String)

    view.setPropertyString(name, value)
  }
}
