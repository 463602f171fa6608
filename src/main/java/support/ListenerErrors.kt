/*
 * Builds the exception raised when listeners remain registered.
 */
package support

object ListenerErrors {
    /**
     * The error for listeners that are still registered, naming each one the iterator has left.
     */
    @JvmStatic
    fun fromIterator(iterator: Iterator<*>): Throwable {
        val names = ArrayList<String>()
        // This consumes the iterator, leaving nothing for later use. An exhausted iterator yields
        // a message listing [].
        iterator.forEachRemaining { names.add(it.toString()) }
        return IllegalStateException("Listeners still registered: $names")
    }
}
