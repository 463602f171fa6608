/*
 * Keeps every cue passed to add, duplicates included, in a public list that callers read directly.
 */
package subtitle

import androidx.media3.extractor.text.CuesWithTiming

/** Collects decoded cues in the order they arrive. */
class CueCollector {
    val cues = ArrayList<CuesWithTiming>()

    fun add(cue: CuesWithTiming) {
        cues.add(cue)
    }
}
