// Stand-in for React Native's ReactApplicationContext: the application's context plus the activity now in front.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    /** The host sets it when an activity comes to the front and clears it when none is left. */
    @Volatile
    var currentActivity: Activity? = null
}
