// Stand-in for Expo's Module (expo-modules-core): a native module gives the runtime its definition.
package expo.modules.kotlin.modules

abstract class Module {
    abstract fun definition(): ModuleDefinitionData
}
