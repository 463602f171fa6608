/*
 * Writes message to Android's log at error priority under the given tag.
 */
package logging

import android.util.Log

object Logger {
    @JvmStatic
    fun logError(tag: String, message: String) {
        Log.e(tag, message)
    }
}
