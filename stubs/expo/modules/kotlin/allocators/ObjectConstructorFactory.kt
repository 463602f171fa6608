// Stand-in for Expo's ObjectConstructorFactory: the three ways it makes an object.
package expo.modules.kotlin.allocators

import common.InstanceSupplier
import java.lang.reflect.Constructor

object ObjectConstructorFactory {
    fun fromConstructor(constructor: Constructor<*>): Any? = constructor.newInstance()

    fun fromAllocator(allocator: UnsafeAllocator<*>): Any? = allocator.newInstance()

    fun fromSupplier(supplier: InstanceSupplier): Any? = supplier.get()
}
