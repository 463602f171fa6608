// Stand-in for Guava's AsyncFunction: apply_2 gives the future of a value.
package com.google.common.util.concurrent

fun interface r_2 {
    fun apply_2(input: Any?): z_2
}
