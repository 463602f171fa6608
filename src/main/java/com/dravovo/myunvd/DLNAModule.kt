/*
 * getName supplies the key that JavaScript uses to find this module, so renaming the string breaks
 * every lookup from script code.
 */
package com.dravovo.myunvd

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/**
 * The DLNA native module as JavaScript sees it: listed by its name, with no methods yet.
 */
class DLNAModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = "DLNAModule"
}
