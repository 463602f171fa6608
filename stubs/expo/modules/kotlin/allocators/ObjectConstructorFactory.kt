// Stand-in for Expo's ObjectConstructorFactory: the three ways it makes an object.
package expo.modules.kotlin.allocators

import common.InstanceSupplier
import java.lang.reflect.Constructor

object ObjectConstructorFactory {
    fun a(constructor: Constructor<*>): Any? = constructor.newInstance()

    fun b(allocator: UnsafeAllocator<*>): Any? = allocator.newInstance()

    fun c(supplier: InstanceSupplier): Any? = supplier.get()
}
