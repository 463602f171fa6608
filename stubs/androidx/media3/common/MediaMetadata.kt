// Stand-in for androidx.media3's MediaMetadata, the metadata of the current media item.
package androidx.media3.common

/**
 * Empty here, where the library's MediaMetadata carries fields such as title and artist.
 */
class MediaMetadata
