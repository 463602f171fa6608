/*
 * Holds what a periodic connectivity check needs: a checker that asks ConnectivityManager about
 * the active network, a wrapped worker handler with its own closed flag, the main handler and the
 * listener set. NetworkChecker.check alone decides whether the network is usable. It is called
 * with or without the demand that the system has validated the network.
 */
package provider

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import app.task.TaskRunner

/**
 * Checks the network every 5 minutes on the worker handler and hands the results to the main handler.
 */
class NetworkMonitor(context: Context, val mainHandler: Handler, workerThreadHandler: Handler) {
    val lock = Any()

    @Volatile
    var isStopped: Boolean = false

    /**
     * Kept in insertion order, and each listener is held once; adding a duplicate changes nothing.
     */
    val listeners: MutableSet<Any> = LinkedHashSet()

    val workerHandler: WorkerHandler = WorkerHandler(workerThreadHandler)

    /**
     * One Runnable reused for every check.
     */
    val checkRunnable: Runnable = TaskRunner(3, this)

    val networkChecker: NetworkChecker = NetworkChecker(context)

    class WorkerHandler(val handler: Handler) {
        val lock = Any()

        // This closed flag belongs to the worker wrapper, separate from the monitor's isStopped,
        // and is volatile for cross-thread reads.
        @Volatile
        var isClosed: Boolean = false
    }

    class NetworkChecker(private val context: Context) {
        /**
         * True if the active network reaches the internet; with validated, only once the system
         * has validated it.
         */
        fun check(validated: Boolean): Boolean {
            // The active network is looked up on each call, so the answer reflects the current
            // network.
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // No active network, or no capabilities for it, gives false.
            val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork ?: return false)
                ?: return false
            // A captive-portal Wi-Fi has INTERNET but lacks VALIDATED, so check(false) gives true
            // and check(true) gives false.
            return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && (!validated || capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
        }
    }
}
