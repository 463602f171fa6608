// Stand-in for androidx.media3's Tracks, the player's current tracks.
package androidx.media3.common

/**
 * Empty here, where the library's Tracks lists the current track groups.
 */
class Tracks
