// Stand-in for Expo's ModuleDefinitionData (expo-modules-core): a built module definition, and the runtime's calls from JavaScript into its view.
package expo.modules.kotlin.modules

import android.content.Context
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ViewFunction
import expo.modules.kotlin.views.ViewProp
import kotlin.reflect.KClass

class ModuleDefinitionData(
    val name: String,
    val viewClass: KClass<*>,
    private val props: Map<String, ViewProp>,
    private val functions: Map<String, ViewFunction>,
) {
    val propNames: Set<String> get() = props.keys
    val functionNames: Set<String> get() = functions.keys

    /** Creates the view through its (Context, AppContext) constructor, as Expo's view manager does. */
    fun createView(context: Context, appContext: AppContext = AppContext()): View =
        viewClass.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext) as View

    /** Sets the prop [name] on [view]; the value is converted to the prop's declared type. */
    fun setProp(view: View, name: String, value: Any?) {
        val prop = props[name] ?: throw IllegalArgumentException("$name: no such prop of ${this.name}")
        prop.setter(view, prop.type.convert(value))
    }

    /** Calls the view function [name] on [view] with the JavaScript [args] (the view is not among them); returns its result. */
    fun callFunction(view: View, name: String, args: List<Any?> = emptyList()): Any? =
        (functions[name] ?: throw IllegalArgumentException("$name: no such function of ${this.name}")).call(view, args)
}
