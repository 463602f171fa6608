// Stand-in for fetch2's Room database of downloads: an Android SQLite database with Room's room_table_modification_log table.
package com.tonyodev.fetch2.database

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import db.RawQuery
import java.util.concurrent.locks.ReentrantReadWriteLock

/**
 * name null opens an in-memory database.
 */
class DownloadDatabase(context: Context, name: String?, val writeAheadLoggingEnabled: Boolean) {
    /** Held for reading while the database is in use, for writing while it closes. */
    val closeLock: ReentrantReadWriteLock = ReentrantReadWriteLock()

    /** The open helper. */
    val openHelper: OpenHelper = OpenHelper(context, name, writeAheadLoggingEnabled)

    /** Runs a query. */
    fun query(query: RawQuery): Cursor = openHelper.writableDatabase.delegate.rawQuery(query.sql, null)

    class OpenHelper(context: Context, name: String?, writeAheadLogging: Boolean) {
        private val helper = object : SQLiteOpenHelper(context, name, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                // Room creates this table as a TEMP table each time it opens the database, whereas
                // here onCreate makes it a lasting table, once, when the file is first created.
                db.execSQL("CREATE TABLE room_table_modification_log (table_id INTEGER PRIMARY KEY, invalidated INTEGER NOT NULL DEFAULT 0)")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }

        init {
            helper.setWriteAheadLoggingEnabled(writeAheadLogging)
        }

        @Volatile
        var isOpen: Boolean = true
            private set

        /** The database, opened if needed; IllegalStateException once closed. */
        val writableDatabase: Database
            get() = if (isOpen) Database(helper.writableDatabase) else throw IllegalStateException("attempt to use a closed database")

        // Once closed, this helper throws on later use, whereas the platform's SQLiteOpenHelper
        // reopens the database on the next access.
        fun close() {
            isOpen = false
            helper.close()
        }
    }

    /** A database handle over the platform's SQLiteDatabase. */
    class Database(val delegate: SQLiteDatabase) {
        fun endTransaction() {
            delegate.endTransaction()
        }
    }
}
