/*
 * Supplies a Random that it reads from a per-thread holder and casts from an untyped ThreadLocal.
 */
package random

import concurrent.ThreadLocalValue
import java.util.Random

class ThreadLocalRandomProvider : RandomProvider() {
    private val randomHolder: ThreadLocal<*> = ThreadLocalValue(1)

    override val random: Random
        get() = randomHolder.get() as Random
}
