/*
 * Keeps event data in one SQLite file through SQLiteOpenHelper. onCreate builds three tables and
 * seeds the single last-upload row. recordDropped keeps one running count per source and reason,
 * and lastMetricsUploadMs reads the seeded row. inTransaction wraps a caller's query in a
 * transaction. readCursor hands a cursor to a CursorReader, which in turn reads
 * lastMetricsUploadMs and this store's clock.
 */
package db

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import metrics.DropReason

/** The transport event store: stored events, dropped-event counts and the time of the last metrics upload. */
class SqliteStore(context: Context, val clock: Clock, val config: StoreConfig) :
    SQLiteOpenHelper(context, "event_store.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE events (transport_name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL, events_dropped_count INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER NOT NULL)")
        // Seeds the one row, so lastMetricsUploadMs returns the creation time instead of 0 until
        // the row changes.
        db.execSQL("INSERT INTO global_log_event_state (last_metrics_upload_ms) VALUES (?)", arrayOf<Any>(clock.now()))
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * Opening the writable database runs onCreate on first use, so any method here may create the
     * file.
     */
    fun getDatabase(): SQLiteDatabase = writableDatabase

    /** Adds count to the events of logSource dropped for reason. */
    fun recordDropped(count: Int, reason: DropReason, logSource: String) {
        val db = getDatabase()
        val updated = db.compileStatement(
            "UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + ? WHERE log_source = ? AND reason = ?",
        ).use {
            it.bindLong(1, count.toLong())
            it.bindString(2, logSource)
            it.bindLong(3, reason.code.toLong())
            it.executeUpdateDelete()
        }
        // No row exists yet for this source and reason, so one is inserted; for example, dropping
        // 3 and then 2 leaves a count of 5 in a single row.
        if (updated == 0) {
            db.execSQL(
                "INSERT INTO log_event_dropped (log_source, reason, events_dropped_count) VALUES (?, ?, ?)",
                arrayOf<Any>(logSource, reason.code, count),
            )
        }
    }

    fun lastMetricsUploadMs(): Long =
        getDatabase().rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state", null).use {
            // Only the first row is read, and an empty table yields 0.
            if (it.moveToFirst()) it.getLong(0) else 0L
        }

    /** Runs query in one transaction and returns its result; nothing is committed if it throws. */
    fun inTransaction(query: StoreQuery): Any? {
        val db = getDatabase()
        db.beginTransaction()
        try {
            val result = query(db)
            // The transaction is marked successful only after query returns, so endTransaction
            // commits it; if query throws, endTransaction rolls it back.
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }

    /**
     * readCursor needs no store instance, and use closes the cursor even when the reader throws.
     */
    companion object {
        /** Applies reader to cursor, closes the cursor and returns the reader's result. */
        fun readCursor(cursor: Cursor, reader: CursorReader): Any? = cursor.use { reader(it) }
    }
}

/**
 * Supplies the time written to the seed row and used as the window end in CursorReader.
 */
fun interface Clock {
    fun now(): Long
}

class StoreConfig(val maxEventAgeMs: Long)
