/*
 * Asks the system ConnectivityManager whether the device's active network is connected.
 */
package device

import android.content.Context
import android.net.ConnectivityManager

object NetworkChecks {
    /**
     * True if the device's active network is connected.
     */
    @JvmStatic
    fun isConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the ?. call yields null, and == true turns that into false.
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
