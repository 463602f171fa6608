// Stand-in for androidx.media3's CuesWithTiming, decoded subtitle cues.
package androidx.media3.extractor.text

/**
 * Empty here, where the library's CuesWithTiming holds cues with start time and duration.
 */
class CuesWithTiming
