package m3

fun interface Mapper {
    fun map(value: Any?): Any?
}
