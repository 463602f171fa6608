// Stand-in for React Native's ReactActivity: the activity whose screen hosts the JavaScript app (no root view here).
package com.facebook.react

import android.app.Activity

open class ReactActivity : Activity()
