/*
 * Calls loadFile on the view with a non-null string; a null value does nothing.
 */
package expo.modules.mpv

object ExpoMpvModuleDefinitionLoadFile: (ExpoMpvView, String?) -> Unit {
  override fun invoke(view: ExpoMpvView, value: String?) =
    if (value != null) view.loadFile(value) else Unit
}
