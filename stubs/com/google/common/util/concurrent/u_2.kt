// Stand-in for Guava's small runnable that hands a value to a target: kind 6 gives value to the Consumer target.
package com.google.common.util.concurrent

import java.util.function.Consumer

class u_2(private val target: Any?, private val value: Any?, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            6 -> {
                @Suppress("UNCHECKED_CAST")
                (target as Consumer<Any?>).accept(value)
            }
            else -> throw UnsupportedOperationException("kind $kind")
        }
    }
}
