// Stand-in for androidx.media3's FlagSet, the set of player events passed to Player.Listener.onEvents.
package androidx.media3.common

/**
 * Empty here, where the library's FlagSet holds event flags read with contains.
 */
class FlagSet
