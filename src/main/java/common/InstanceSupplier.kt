/*
 * A single-method interface; the result may be null, since its type is Any?.
 */
package common

/** Supplies a new instance on each call. */
fun interface InstanceSupplier {
    fun get(): Any?
}
