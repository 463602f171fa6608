/*
 * Pairs the event store with the scheduler, which receives one schedule call per transport.
 */
package upload

import db.SqliteStore
import model.TransportTarget

/** Schedules the upload work again for every transport context the event store holds. */
class WorkRescheduler(val eventStore: SqliteStore, val scheduler: UploadScheduler)

fun interface UploadScheduler {
    /**
     * In the rescheduling test every call carries attempt 1 and force false.
     */
    fun schedule(target: TransportTarget, attempt: Int, force: Boolean)
}
