/*
 * Reads every distinct transport_name in the events table in ascending order and returns one
 * TransportTarget per name; an empty table gives an empty list.
 */
package db

import android.database.sqlite.SQLiteDatabase
import model.TransportTarget

/** A query run by SqliteStore.inTransaction. kind 0, the only one the callers use: every stored transport context. */
class StoreQuery(val kind: Int) : (SQLiteDatabase) -> Any? {
    override fun invoke(db: SQLiteDatabase): Any? =
        db.rawQuery("SELECT DISTINCT transport_name FROM events ORDER BY transport_name", null).use {
            val targets = ArrayList<TransportTarget>()
            while (it.moveToNext()) {
                targets.add(TransportTarget(it.getString(0)))
            }
            targets
        }
}
