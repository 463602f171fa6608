// Stand-in for Expo's UnsafeAllocator: makes an instance of a class without running a constructor.
package expo.modules.kotlin.allocators

interface UnsafeAllocator<T> {
    fun newInstance(): T

    companion object {
        fun allocateInstance(type: Class<*>): Any? {
            val unsafeClass = Class.forName("sun.misc.Unsafe")
            val field = unsafeClass.getDeclaredField("theUnsafe")
            field.isAccessible = true
            return unsafeClass.getMethod("allocateInstance", Class::class.java).invoke(field.get(null), type)
        }
    }
}
