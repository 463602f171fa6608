// Stand-in for Expo's view definition DSL (expo-modules-core): the View { Prop(..); AsyncFunction(..) } block and what it declares.
package expo.modules.kotlin.views

import android.view.View
import expo.modules.kotlin.Promise
import expo.modules.kotlin.types.AnyType
import kotlin.reflect.KClass
import kotlin.reflect.typeOf

class ViewProp(val type: AnyType, val setter: (View, Any?) -> Unit)

/**
 * A view function: [types] are the declared argument types, the view first. With [promise] the body takes
 * (args, Promise) and the call answers what the body resolves.
 */
class ViewFunction(val name: String, val types: List<AnyType>, val body: Function<Any?>, val promise: Boolean) {
    @Suppress("UNCHECKED_CAST")
    fun call(view: View, args: List<Any?>): Any? {
        val given = listOf<Any?>(view) + args
        require(given.size <= types.size) { "$name takes ${types.size - 1} arguments, ${args.size} given" }
        val converted = Array(types.size) { types[it].convert(given.getOrNull(it)) }
        if (!promise) return (body as (Array<Any?>) -> Any?)(converted)
        // Unlike Expo, where the promise settles the JavaScript call whenever it is resolved or
        // rejected, here only a resolve made before the body returns is answered, a later one is
        // lost, and reject throws.
        var result: Any? = null
        (body as (Array<Any?>, Promise) -> Any?)(converted, object : Promise {
            override fun resolve(value: Any?) {
                result = value
            }

            override fun reject(code: String, message: String?, cause: Throwable?) {
                throw IllegalStateException("$code: $message", cause)
            }
        })
        return result
    }
}

class ViewDefinitionBuilder(val viewClass: KClass<*>) {
    val props = mutableMapOf<String, ViewProp>()
    val functions = mutableMapOf<String, ViewFunction>()

    @Suppress("UNCHECKED_CAST")
    inline fun <V : View, reified T> Prop(name: String, noinline setter: (V, T) -> Unit) {
        props[name] = ViewProp(AnyType { typeOf<T>() }, setter as (View, Any?) -> Unit)
    }

    /**
     * Declares a view function by its argument types (KClass or KType providers) and bodies. As Expo does, the
     * promise body is taken when the declared types end in a Promise (which the body then gets apart); else the plain one.
     */
    fun AsyncFunction(name: String, types: List<() -> Any>, body: Function<Any?>, promiseBody: Function<Unit>? = null) {
        val declared = types.map(::AnyType)
        functions[name] = if (promiseBody != null && declared.lastOrNull()?.classifier == Promise::class) {
            ViewFunction(name, declared.dropLast(1), promiseBody, true)
        } else {
            ViewFunction(name, declared, body, false)
        }
    }
}
