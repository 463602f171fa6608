/*
 * Holds the state that pollRunnable reads; isActive is volatile, so changes made on other threads
 * are seen.
 */
package app.task

import android.content.Context
import android.os.Handler

/**
 * Asks the system for a connectivity check every 10 s while isActive is set.
 */
class ConnectivityPoller(val context: Context, val handler: Handler) {
    @Volatile
    var isActive: Boolean = false

    val pollRunnable: Runnable = TaskRunner(0, this)
}
