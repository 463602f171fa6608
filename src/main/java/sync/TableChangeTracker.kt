/*
 * Holds the state for noticing table changes: a flag for a pending refresh, the observer set, and
 * a compiled statement that resets the invalidated flags. ensureInitialized must return true
 * before invalidationReset is read. Reading it earlier throws
 * UninitializedPropertyAccessException.
 */
package sync

import android.database.sqlite.SQLiteStatement
import com.tonyodev.fetch2.database.DownloadDatabase
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Finds the tables that room_table_modification_log flags as invalidated (TaskRunner kind 17) and
 * tells the observers.
 */
class TableChangeTracker(val database: DownloadDatabase) {
    /**
     * Atomic, so a single thread can claim the refresh with compareAndSet.
     */
    val pendingRefresh: AtomicBoolean = AtomicBoolean(false)

    val observers: MutableSet<Any> = LinkedHashSet()

    lateinit var invalidationReset: InvalidationReset
        private set

    /**
     * False while the database is closed; otherwise prepares the reset statement once and gives true.
     */
    fun ensureInitialized(): Boolean {
        // Checked first because asking for writableDatabase would open a closed database.
        if (!database.openHelper.isOpen) {
            return false
        }
        val db = database.openHelper.writableDatabase.delegate
        // The statement is compiled only on the first successful call, and later calls keep it.
        if (!this::invalidationReset.isInitialized) {
            invalidationReset = InvalidationReset(db.compileStatement("UPDATE room_table_modification_log SET invalidated = 0 WHERE invalidated = 1"))
        }
        return true
    }

    /**
     * Clears the invalidated flags.
     */
    class InvalidationReset(val statement: SQLiteStatement)
}
