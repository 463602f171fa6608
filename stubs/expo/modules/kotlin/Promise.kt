// Stand-in for Expo's Promise (expo-modules-core): the answer channel of an async function called from JavaScript.
package expo.modules.kotlin

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?, cause: Throwable?)
}
