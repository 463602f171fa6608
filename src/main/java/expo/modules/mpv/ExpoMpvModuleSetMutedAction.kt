/*
 * Mutes or unmutes: the view writes "yes" or "no" to mpv's mute property.
 */
package expo.modules.mpv

class ExpoMpvModuleSetMutedAction: (Array<Any>) -> Unit {
  /**
   * args[1] must be a Boolean; a number such as 1 throws ClassCastException.
   */
  override fun invoke(args: Array<Any>) =
    ((args[0] as ExpoMpvView).setMuted((args[1] as Boolean)))
}
