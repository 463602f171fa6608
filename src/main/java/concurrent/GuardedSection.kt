/*
 * A single-method body; a lambda can implement it and may return null.
 */
package concurrent

/** A body run inside a synchronization guard. */
fun interface GuardedSection {
    fun execute(): Any?
}
