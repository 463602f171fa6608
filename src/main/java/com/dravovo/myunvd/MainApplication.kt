/*
 * The application entry point: it builds the React Native host with its native packages and wraps
 * the base context before anything else uses it.
 */
package com.dravovo.myunvd

import android.app.Application
import android.content.Context
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class MainApplication : Application(), ReactApplication {

    override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
        // Only the packages listed here are registered with the host, so a package left out of
        // this list is not reachable from JavaScript.
        override fun getPackages(): List<ReactPackage> =
            listOf(VideoStreamProxyPackage(), FullscreenPackage(), DLNAPackage())
    }

    // Receivers registered through the app get FixedContextWrapper's export flag rule.
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(FixedContextWrapper(base))
    }
}
