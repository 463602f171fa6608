/*
 * A one-method callback with no arguments and no result.
 */
package ui

/**
 * An action posted to run later.
 */
fun interface DeferredAction {
    fun perform()
}
