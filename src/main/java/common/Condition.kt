/*
 * A single-method predicate over any value, so a lambda can supply it.
 */
package common

/** A predicate. */
fun interface Condition {
    fun apply(value: Any?): Boolean
}
