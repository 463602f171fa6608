// Stand-in for React Native's NativeModule: a module the host finds by its name.
package com.facebook.react.bridge

interface NativeModule {
    fun getName(): String
}
