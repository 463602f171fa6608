/*
 * The main screen activity; all of its behavior comes from the ReactActivity base.
 */
package com.dravovo.myunvd

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity()
