/*
 * Each thread gets its own Random for kind 1; other kinds start at null, as ThreadLocal does.
 */
package concurrent

import java.util.Random

/**
 * A ThreadLocal whose first value on each thread depends on its kind: kind 1 holds a Random.
 */
class ThreadLocalValue(private val kind: Int) : ThreadLocal<Any?>() {
    override fun initialValue(): Any? = when (kind) {
        1 -> Random()
        else -> super.initialValue()
    }
}
