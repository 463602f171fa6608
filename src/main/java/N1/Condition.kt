package N1

/** A predicate. */
fun interface Condition {
    fun apply(value: Any?): Boolean
}
