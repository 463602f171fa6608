// Stand-in for androidx.media3's SubtitleExtractor: keeps the parsed cues it writes as samples.
package androidx.media3.extractor.text

class SubtitleExtractor {
    val samples = ArrayList<CuesWithTiming>()

    companion object {
        fun writeSample(extractor: SubtitleExtractor, cues: CuesWithTiming) {
            extractor.samples.add(cues)
        }
    }
}
