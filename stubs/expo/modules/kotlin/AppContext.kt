// Stand-in for Expo's AppContext (expo-modules-core): the runtime's context that every Expo view is built with.
package expo.modules.kotlin

class AppContext
