/*
 * Groups dropped-event rows by source into one record; SqliteStore.readCursor runs it and then
 * closes the cursor.
 */
package db

import android.database.Cursor
import metrics.RecordBuilder
import metrics.SourceDrops

/**
 * Reads rows of (log_source, reason, events_dropped_count) into bySource, then fills the builder with
 * one SourceDrops per source and the window since the last metrics upload, and returns the record.
 * kind 3 is the dropped-counts read, the only kind the callers use.
 */
class CursorReader(
    val store: SqliteStore,
    val bySource: HashMap<Any?, Any?>,
    val builder: RecordBuilder,
    val kind: Int,
) : (Cursor) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(cursor: Cursor): Any? {
        while (cursor.moveToNext()) {
            // Rows for one source share a list, so rows (s,1,3) and (s,2,5) become one SourceDrops
            // holding [(1,3),(2,5)].
            val drops = bySource.getOrPut(cursor.getString(0)) { ArrayList<Pair<Int, Long>>() } as MutableList<Pair<Int, Long>>
            drops.add(cursor.getInt(1) to cursor.getLong(2))
        }
        for ((source, drops) in bySource) {
            // builder.entries must be set before invoke, or the !! throws; any entries already in
            // bySource are emitted too.
            builder.entries!!.add(SourceDrops(source as String, drops as List<Pair<Int, Long>>))
        }
        // The window runs from the stored last-upload time to the store clock's current time.
        builder.primary = store.lastMetricsUploadMs() to store.clock.now()
        return builder.build()
    }
}
