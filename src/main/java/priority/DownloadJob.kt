/*
 * Wraps a download as a Runnable so that an executor can run it, with kind choosing the action.
 */
package priority

import java.util.function.Consumer

/**
 * A download as the manager's executor runs it: kind 6 hands download to manager, a Consumer
 * (DownloadManager.accept), which runs it and frees its slot.
 */
class DownloadJob(private val manager: Any?, private val download: Any?, private val kind: Int) : Runnable {
    override fun run() {
        // Only kind 6 is handled; any other kind is accepted when the job is built but throws when
        // the job runs.
        when (kind) {
            // manager must be a Consumer, or this cast fails at run time on the executor thread.
            6 -> {
                @Suppress("UNCHECKED_CAST")
                (manager as Consumer<Any?>).accept(download)
            }
            else -> throw UnsupportedOperationException("kind $kind")
        }
    }
}
