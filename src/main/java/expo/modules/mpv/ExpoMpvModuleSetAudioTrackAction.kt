/*
 * Selects an audio track by id; in the view, an id of 0 or below writes "no" to aid.
 */
package expo.modules.mpv

class ExpoMpvModuleSetAudioTrackAction: (Array<Any>) -> Unit {
  /**
   * toInt truncates toward zero, so 1.9 selects audio track 1.
   */
  override fun invoke(args: Array<Any>) =
    ((args[0] as ExpoMpvView).setAudioTrack((args[1] as Number).toInt()))
}
