/*
 * Starts the app from its manifest under Robolectric and checks how it is wired: the target SDK,
 * the FixedContextWrapper base context, the flag a receiver gets when registered without one, and
 * the native modules the React Native host's packages create, in order. It also checks DLNAPackage
 * on its own, and shows FullscreenModule posting its window flag changes to the main looper, so
 * they take effect only once the looper is idled and change nothing when the context has no
 * current activity.
 */
package com.dravovo.myunvd

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.WindowManager
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun manifestStartsMainApplicationWithWrappedContextAndItsPackagesModules() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        assertEquals(34, app.applicationInfo.targetSdkVersion)
        assertTrue(app.baseContext is FixedContextWrapper)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {}
        }
        // Registered with no flags, yet the recorded flags are RECEIVER_NOT_EXPORTED, so the
        // wrapped context supplies that flag.
        app.registerReceiver(receiver, IntentFilter("com.dravovo.myunvd.TEST"))
        assertEquals(Context.RECEIVER_NOT_EXPORTED, shadowOf(app).registeredReceivers.last().flags)
        val context = ReactApplicationContext(app)
        // Names come package by package in getPackages order, then in each package's own module
        // order.
        val names = app.reactNativeHost.getPackages().flatMap { it.createNativeModules(context) }.map { it.getName() }
        assertEquals(listOf("VideoStreamProxy", "FullscreenModule", "DLNAModule"), names)
    }

    @Test
    fun dlnaPackageGivesItsModuleAndNoViews() {
        val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
        val modules = DLNAPackage().createNativeModules(context)
        assertEquals(listOf("DLNAModule"), modules.map { it.getName() })
        assertTrue(DLNAPackage().createViewManagers(context).isEmpty())
    }

    @Test
    fun fullscreenFlagIsSetAndClearedOnTheUiThreadAndSkippedWithoutActivity() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val context = ReactApplicationContext(activity.application).apply { currentActivity = activity }
        val module = FullscreenModule(context)
        fun fullscreen() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0
        // Runs the call on a new thread and waits for it, so the module is never called on the
        // main thread.
        fun callFromBridgeThread(call: () -> Unit) = thread { call() }.join()

        callFromBridgeThread(module::enterFullscreen)
        // Right after the call the flag is not yet set, because the change waits on the main
        // looper.
        assertFalse(fullscreen())
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(fullscreen())
        callFromBridgeThread(module::exitFullscreen)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(fullscreen())

        // With no current activity, the call changes nothing.
        context.currentActivity = null
        callFromBridgeThread(module::enterFullscreen)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(fullscreen())
    }
}
