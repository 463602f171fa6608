/*
 * Checks that one ThreadLocalRandomProvider gives the same Random on repeated reads in one thread
 * and a different Random to another thread.
 */
package random

import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import java.util.Random

class ThreadLocalRandomProviderTest {
    @Test
    fun eachThreadKeepsItsOwnRandom() {
        val provider = ThreadLocalRandomProvider()
        val mine = provider.random
        assertSame(mine, provider.random)
        var other: Random? = null
        Thread { other = provider.random }.apply { start(); join() }
        assertNotSame(mine, other)
    }
}
