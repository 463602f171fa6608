// Stand-in for React Native's ReactApplication: an application that gives the host its ReactNativeHost.
package com.facebook.react

interface ReactApplication {
    val reactNativeHost: ReactNativeHost
}
