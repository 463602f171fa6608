// Stand-in for Expo's ObjectConstructor: makes a new object.
package expo.modules.kotlin.allocators

fun interface ObjectConstructor<T> {
    fun construct(): T
}
