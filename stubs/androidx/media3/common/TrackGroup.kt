// Stand-in for androidx.media3's TrackGroup: a group of length tracks of the same content.
package androidx.media3.common

/**
 * Holds only a count, where the library's TrackGroup holds the Format of each track.
 */
class TrackGroup(val length: Int)
