// Stand-in for Expo's ConstantComponent: a named constant whose value comes from its getter.
package expo.modules.kotlin.objects

class ConstantComponent(val name: String, private val getter: () -> Any?) {
    companion object {
        fun evaluate(component: ConstantComponent): Any? = component.getter()
    }
}
