/*
 * Collects record parts in mutable fields and copies them into a MetricsRecord of read-only vals
 * on build.
 */
package metrics

/** Collects the parts of the dropped-events metrics record; build() gives the record. */
class RecordBuilder(val kind: Int, val flag: Boolean) {
    var primary: Any? = null
    var entries: MutableList<Any?>? = null
    var secondary: Any? = null
    var text: String = ""

    /**
     * A null entries list becomes empty and a set one is copied by toList, so later edits to
     * entries leave built records unchanged.
     */
    fun build(): MetricsRecord = MetricsRecord(primary, entries?.toList() ?: emptyList(), secondary, text)
}

/** window: the (start, end) ms of the period; entries: one SourceDrops per log source. */
data class MetricsRecord(val window: Any?, val entries: List<Any?>, val storage: Any?, val namespace: String)

/** The dropped counts of one log source, as (reason code, count) pairs. */
data class SourceDrops(val logSource: String, val drops: List<Pair<Int, Long>>)
