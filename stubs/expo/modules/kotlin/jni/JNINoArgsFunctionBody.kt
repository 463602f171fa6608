// Stand-in for Expo's JNINoArgsFunctionBody: a function without arguments called from native code.
package expo.modules.kotlin.jni

fun interface JNINoArgsFunctionBody {
    fun invoke(): Any?
}
