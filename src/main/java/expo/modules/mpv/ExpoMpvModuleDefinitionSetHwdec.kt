/*
 * Calls setHwdec on the view with a non-null string; a null value is ignored.
 */
package expo.modules.mpv

object ExpoMpvModuleDefinitionSetHwdec: (ExpoMpvView, String?) -> Unit {
  override fun invoke(view: ExpoMpvView, value: String?) =
    if (value != null) view.setHwdec(value) else Unit
}
