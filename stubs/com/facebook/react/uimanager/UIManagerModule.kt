// Stand-in for React Native's UIManagerModule: only its custom event name resolver interface.
package com.facebook.react.uimanager

class UIManagerModule {
    fun interface CustomEventNamesResolver {
        fun resolveCustomEventName(eventName: String?): String?
    }
}
