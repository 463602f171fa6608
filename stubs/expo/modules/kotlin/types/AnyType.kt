// Stand-in for Expo's AnyType (expo-modules-core): a declared argument type and the conversion of a JavaScript value to it.
package expo.modules.kotlin.types

import kotlin.reflect.KClass
import kotlin.reflect.KType

/**
 * Built from the type provider the module declares: a KType (nullability known) or a KClass (non-null).
 */
class AnyType(provider: () -> Any) {
    private val declared = provider()
    val classifier: KClass<*> = (if (declared is KType) declared.classifier else declared) as KClass<*>
    val isNullable = declared is KType && declared.isMarkedNullable

    /**
     * Numbers take the declared numeric type (Int 5 -> 5.0, 2.7 -> 2); other values must already be of it.
     */
    fun convert(value: Any?): Any? = when {
        value == null ->
            if (isNullable) null else throw IllegalArgumentException("null given for non-null ${classifier.simpleName}")
        classifier == Double::class && value is Number -> value.toDouble()
        classifier == Int::class && value is Number -> value.toInt()
        classifier.isInstance(value) -> value
        else -> throw IllegalArgumentException("cannot convert $value to ${classifier.simpleName}")
    }
}
