/*
 * Selects a subtitle track by id; the view writes "no" to sid for any id below 1.
 */
package expo.modules.mpv

class ExpoMpvModuleSetSubtitleTrackAction: (Array<Any>) -> Unit {
  /**
   * toInt truncates toward zero, so a track value of 2.7 selects track 2.
   */
  override fun invoke(args: Array<Any>) =
    ((args[0] as ExpoMpvView).setSubtitleTrack((args[1] as Number).toInt()))
}
