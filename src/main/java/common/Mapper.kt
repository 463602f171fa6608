/*
 * Maps any value, null included, to another value; a lambda can implement it.
 */
package common

fun interface Mapper {
    fun map(value: Any?): Any?
}
