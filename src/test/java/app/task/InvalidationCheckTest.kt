/*
 * Runs TableChangeTracker as TaskRunner kind 17 against a DownloadDatabase, seeding
 * room_table_modification_log directly through the SQLite handle underneath. A run reads and
 * resets the flagged table ids only when pendingRefresh is set and no transaction is open, and it
 * clears pendingRefresh in both of the cases tested. The later steps cover a flagged table that
 * has an observer, a dropped log table, which is logged under ROOM, and a closed helper, after
 * which pendingRefresh stays set.
 */
package app.task

import android.database.DatabaseUtils
import com.tonyodev.fetch2.database.DownloadDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import sync.TableChangeTracker

@RunWith(RobolectricTestRunner::class)
class InvalidationCheckTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun kind17ReadsAndResetsInvalidatedIds() {
        val database = DownloadDatabase(app, null, true)
        val tracker = TableChangeTracker(database)
        val db = database.openHelper.writableDatabase.delegate
        // Counts the rows still flagged; with tables 1 and 3 seeded as flagged, it starts at 2.
        val flagged = { DatabaseUtils.longForQuery(db, "SELECT count(*) FROM room_table_modification_log WHERE invalidated = 1", null) }
        db.execSQL("INSERT INTO room_table_modification_log VALUES (1, 1), (2, 0), (3, 1)")
        val check = TaskRunner(17, tracker)
        // No refresh pending, then a transaction open: both leave the flags.
        check.run()
        tracker.pendingRefresh.set(true)
        db.beginTransaction()
        check.run()
        db.endTransaction()
        // Tables 1 and 3 are still flagged, yet the run inside the transaction cleared
        // pendingRefresh all the same.
        assertEquals(2L, flagged())
        assertFalse(tracker.pendingRefresh.get())

        tracker.pendingRefresh.set(true)
        check.run()
        assertEquals(0L, flagged())
        db.execSQL("UPDATE room_table_modification_log SET invalidated = 1 WHERE table_id = 2")
        // queryInvalidatedIds both returns the flagged ids and resets them, as the count of 0
        // right after it shows.
        assertEquals(hashSetOf(2), check.queryInvalidatedIds())
        assertEquals(0L, flagged())

        // Observers of a flagged table are not notified: the check throws.
        db.execSQL("UPDATE room_table_modification_log SET invalidated = 1 WHERE table_id = 3")
        tracker.observers.add("observer")
        tracker.pendingRefresh.set(true)
        assertThrows(NullPointerException::class.java) { check.run() }
        // Even when the check throws, the close lock is left with no write hold and no read holds.
        assertFalse(database.closeLock.isWriteLocked || database.closeLock.readLockCount > 0)

        db.execSQL("DROP TABLE room_table_modification_log")
        tracker.pendingRefresh.set(true)
        check.run()
        assertEquals("Cannot run invalidation tracker. Is the db closed?", ShadowLog.getLogsForTag("ROOM").single().msg)

        database.openHelper.close()
        tracker.pendingRefresh.set(true)
        check.run()
        // With the helper closed, the run leaves pendingRefresh set.
        assertTrue(tracker.pendingRefresh.get())
    }
}
