// Stand-in for React Native's UIManager: only the custom event name lookup.
package com.facebook.react.bridge

interface UIManager {
    fun resolveCustomDirectEventName(eventName: String?): String?
}
