package C4

/** Supplies a new instance on each call. */
fun interface InstanceSupplier {
    fun get(): Any?
}
