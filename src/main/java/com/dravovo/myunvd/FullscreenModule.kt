/*
 * Lets JavaScript switch the current activity's window in and out of fullscreen by setting or
 * clearing the window's fullscreen flag.
 */
package com.dravovo.myunvd

import android.view.WindowManager

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil

class FullscreenModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "FullscreenModule"

    @ReactMethod
    fun enterFullscreen() {
        // Window flags are changed on the UI thread, so a call from the JS thread is posted there.
        UiThreadUtil.runOnUiThread {
            // With no current activity, the call does nothing and reports nothing back.
            val activity = currentActivity ?: return@runOnUiThread
            // The flag is passed as both value and mask, so only the fullscreen bit changes.
            activity.window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
    }

    @ReactMethod
    fun exitFullscreen() {
        UiThreadUtil.runOnUiThread {
            val activity = currentActivity ?: return@runOnUiThread
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }
}
