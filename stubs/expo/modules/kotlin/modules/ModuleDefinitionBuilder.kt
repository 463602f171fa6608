// Stand-in for Expo's module definition DSL (expo-modules-core): ModuleDefinition { Name(..); View(..) { .. } }.
package expo.modules.kotlin.modules

import expo.modules.kotlin.views.ViewDefinitionBuilder
import kotlin.reflect.KClass

class ModuleDefinitionBuilder {
    private var name: String? = null
    private var view: ViewDefinitionBuilder? = null

    fun Name(name: String) {
        this.name = name
    }

    fun View(viewClass: KClass<*>, body: ViewDefinitionBuilder.() -> Unit) {
        view = ViewDefinitionBuilder(viewClass).apply(body)
    }

    fun build(): ModuleDefinitionData {
        // A module without a view throws here, whereas Expo accepts modules that declare no view.
        val view = checkNotNull(view) { "module ${name} declares no view" }
        return ModuleDefinitionData(checkNotNull(name) { "module has no name" }, view.viewClass, view.props, view.functions)
    }
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()
