/*
 * A subclass decides which java.util.Random instance its callers draw from.
 */
package random

import java.util.Random

/**
 * Gives the java.util.Random that a caller draws from.
 */
abstract class RandomProvider {
    abstract val random: Random
}
