/*
 * Resumes playback: the view writes "no" to mpv's pause property.
 */
package expo.modules.mpv

/**
 * args[0] must be an ExpoMpvView, or the cast throws ClassCastException.
 */
class ExpoMpvModulePlayAction: (Array<Any>) -> Unit {
  override fun invoke(args: Array<Any>) = ((args[0] as ExpoMpvView).play())
}
