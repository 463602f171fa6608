// Stand-in for androidx.media3's mp4 Track, a parsed track.
package androidx.media3.extractor.mp4

/**
 * Empty here, where the library's Track carries id, type, timescale and formats.
 */
class Track
