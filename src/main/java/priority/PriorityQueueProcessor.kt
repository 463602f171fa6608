/*
 * Holds what a queue pass needs: the manager that runs downloads, the store holding the queue,
 * network state and the event listener. It posts each pass on the handler after backoffTime, and
 * canProcess gates a pass while the processor is stopped or paused. DownloadManager caps
 * concurrency through runningCount and activeDownloads, which are guarded by its lock. Each
 * finished download releases both its slot and its tracker entry. DownloadJob wraps a download so
 * the manager's executor delivers it to accept.
 */
package priority

import android.content.Context
import android.os.Handler
import android.util.Log
import app.task.TaskRunner
import model.DownloadDao
import model.DownloadInfo
import provider.DownloadEventListener
import java.util.concurrent.ExecutorService
import java.util.function.Consumer

/**
 * Starts the pending downloads in priority order, a pass at a time on the handler (TaskRunner kind 5).
 * Each pass is followed by the next after backoffTime.
 */
class PriorityQueueProcessor(
    val downloadManager: DownloadManager,
    val store: DownloadStore,
    val networkState: NetworkState,
    val listenerHolder: ListenerHolder,
    private val handler: Handler,
) {
    val lock = Any()

    /**
     * isStopped and isPaused are volatile, so a stop or pause set on another thread is seen by the
     * next check on the handler thread.
     */
    @Volatile
    var isStopped: Boolean = false

    @Volatile
    var isPaused: Boolean = false

    /**
     * The delay in ms before the next pass, 500 by default. It is volatile, so a change applies to
     * the next scheduleNext call.
     */
    @Volatile
    var backoffTime: Long = 500L

    val logger: QueueLogger = QueueLogger("PriorityQueueProcessor")

    /**
     * Built once, so every scheduleNext posts the same Runnable instance.
     */
    private val dispatchRunnable: Runnable = TaskRunner(5, this)

    fun scheduleNext() {
        // Handler does not drop duplicate posts, so calling this twice before the pass runs queues
        // two passes.
        handler.postDelayed(dispatchRunnable, backoffTime)
    }

    companion object {
        /**
         * Reads both flags without the lock, so a stop or pause takes effect from the next call.
         */
        @JvmStatic
        fun canProcess(processor: PriorityQueueProcessor): Boolean = !processor.isStopped && !processor.isPaused
    }
}

class DownloadStore(val dao: DownloadDao)

class NetworkState(val context: Context)

/**
 * The listener may be null. It is volatile, so a replacement set on one thread is seen by the
 * others.
 */
class ListenerHolder(@Volatile var listener: DownloadEventListener?)

/**
 * Writes debug lines to logcat under the given tag.
 */
class QueueLogger(private val tag: String) {
    fun debug(message: String) {
        Log.d(tag, message)
    }
}

/**
 * Runs up to concurrentLimit downloads on the executor. A pass reserves a download's slot
 * (runningCount, activeDownloads) before it hands the download over; accept runs it and frees the slot.
 */
class DownloadManager(
    val concurrentLimit: Int,
    val executor: ExecutorService?,
    private val downloader: (DownloadInfo) -> Unit,
) : Consumer<Any?> {
    /**
     * Guards runningCount and activeDownloads, which must change together.
     */
    val lock = Any()

    @Volatile
    var isClosed: Boolean = false

    /**
     * Keyed by download id. An id is present while its download holds a slot, so isDownloading
     * answers from this map.
     */
    val activeDownloads: MutableMap<Int, Any?> = HashMap()

    /**
     * The number of slots in use. It is not volatile, so read it only under lock.
     */
    var runningCount: Int = 0

    val logger: QueueLogger = QueueLogger("DownloadManager")

    val tracker: DownloadTracker = DownloadTracker()

    /**
     * With concurrentLimit 2 and runningCount 2 this gives false. After one accept finishes,
     * runningCount is 1 and it gives true again.
     */
    fun canAcceptDownloads(): Boolean = synchronized(lock) { runningCount < concurrentLimit }

    fun isDownloading(id: Int): Boolean = synchronized(lock) { activeDownloads.containsKey(id) }

    /**
     * The slot is freed in finally, so a downloader that throws still releases it, and its
     * exception still reaches the executor. The two maps sit behind separate locks, which are
     * taken one after the other and never nested.
     */
    override fun accept(download: Any?) {
        // download must be a DownloadInfo; any other value throws ClassCastException here.
        val info = download as DownloadInfo
        try {
            downloader(info)
        } finally {
            synchronized(lock) {
                // Each accept undoes exactly one reservation, so the pass that handed the download
                // over must have added one to runningCount.
                runningCount--
                activeDownloads.remove(info.id)
            }
            synchronized(tracker.lock) {
                tracker.downloads.remove(info.id)
            }
        }
    }
}

/**
 * The downloads being watched, by id.
 */
class DownloadTracker {
    /**
     * lock guards downloads, and accept removes an id from it when that download ends.
     */
    val lock = Any()
    val downloads: MutableMap<Int, Any?> = HashMap()
}
