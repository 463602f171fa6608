// Stand-in for React Native's UiThreadUtil: runs work on Android's main looper.
package com.facebook.react.bridge

import android.os.Handler
import android.os.Looper

object UiThreadUtil {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** Runs [runnable] now when called on the main thread, else posts it to the main looper. */
    @JvmStatic
    fun runOnUiThread(runnable: Runnable) {
        // Runs at once when already on the main thread, where the library's UiThreadUtil always
        // posts.
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else mainHandler.post(runnable)
    }
}
