/*
 * run builds the host once, gathers the React Native modules by name along with the extra modules,
 * and then passes each input line to answer. answer parses a call and hands it to an extra module
 * first, otherwise to the @ReactMethod of that name; call then converts the JSON arguments by
 * parameter type, runs the method on a single native-modules thread while pumping the main looper,
 * and waits for the promise if there is one. Answer is the promise handed to the method, and
 * toJson formats both promise values and Expo function results.
 */
package com.dravovo.myunvd

import android.app.Activity
import android.os.Looper
import android.view.WindowManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import expo.modules.mpv.ExpoMpvModule
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * The host's part of React Native, to run the app by hand (`./start`): under Robolectric it starts
 * MainApplication from the manifest and shows MainActivity, lists the native modules of the app's
 * packages, then answers one call a line from standard input:
 * - `Module.method [json args]` calls that @ReactMethod on the native modules thread and prints
 *   `resolve <json>`, `reject <code> <message>`, or `ok` for a method without a promise;
 * - `screen` prints the current activity and whether its window is fullscreen.
 * Anything else prints an `error` line. Not a test: surefire's name patterns leave it out.
 */
@RunWith(RobolectricTestRunner::class)
class Bridge {
    /** A module the host serves beside React Native's packages (Expo's): its start lines and its calls. */
    interface ExtraModule {
        /**
         * Lines printed once at start, before any input is read.
         */
        fun describe(): List<String>

        /** Answers `Name.method [args]` with the line to print. */
        fun call(method: String, args: JSONArray): String
    }

    /** Modules beside React Native's, by name; ExpoMpv is added here. */
    private fun extraModules(activity: Activity): Map<String, ExtraModule> {
        // The Expo view is created once and set as the activity's content; every later prop or
        // function call acts on that same view.
        val definition = ExpoMpvModule().definition()
        val view = definition.createView(activity).also(activity::setContentView)
        val expo = object : ExtraModule {
            override fun describe() = listOf(
                "expo module ${definition.name}: view ${definition.viewClass.simpleName}",
                "  props: ${definition.propNames.joinToString(" ")}",
                "  functions: ${definition.functionNames.joinToString(" ")}",
            )

            override fun call(method: String, args: JSONArray): String {
                // JSON null becomes Kotlin null, so the module gets null rather than the
                // JSONObject.NULL marker.
                val values = (0 until args.length()).map { args.get(it).takeUnless { v -> v == JSONObject.NULL } }
                return try {
                    // A name that is a prop wins over a function of the same name; setting a prop
                    // answers ok.
                    if (method in definition.propNames) {
                        require(values.size == 1) { "a prop takes 1 arg, got ${values.size}" }
                        definition.setProp(view, method, values[0])
                        "ok"
                    } else {
                        val result = definition.callFunction(view, method, values)
                        // A function returning Unit answers ok; any other result, null included,
                        // prints resolve with its JSON, so null prints "resolve null".
                        if (result == Unit) "ok" else "resolve ${toJson(result)}"
                    }
                } catch (e: IllegalArgumentException) {
                    "error ${definition.name}.$method: ${e.message}"
                }
            }
        }
        return mapOf(definition.name to expo)
    }

    /**
     * One thread for all calls, so module methods run one at a time and never on the test thread,
     * which stays busy pumping the main looper.
     */
    private val nativeModulesThread = Executors.newSingleThreadExecutor()
    /**
     * Captures module name, method name, and the optional rest of the line as argument text, which
     * destructures as "" when absent; \w+ allows only letters, digits and underscore, so
     * "FullscreenModule.enterFullscreen" gives ("FullscreenModule", "enterFullscreen", "").
     */
    private val callLine = Regex("""(\w+)\.(\w+)(?:\s+(.*))?""")

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        // setup() takes the activity through create, start and resume, so it has a window for the
        // screen command and the fullscreen module.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val context = ReactApplicationContext(app).apply { currentActivity = activity }
        // associateBy keeps the last module when two share a name.
        val modules = app.reactNativeHost.getPackages()
            .flatMap { it.createNativeModules(context) }
            .associateBy { it.getName() }
        val extras = extraModules(activity)
        println("app ${app.javaClass.simpleName} (base context ${app.baseContext.javaClass.simpleName}), screen ${activity.javaClass.simpleName}")
        modules.values.forEach { println("module ${it.getName()}: ${reactMethods(it).joinToString(" ") { m -> m.name }.ifEmpty { "(no methods)" }}") }
        extras.values.forEach { extra -> extra.describe().forEach(::println) }
        // Lines are trimmed and blank ones skipped; the loop, and run with it, ends at the end of
        // input.
        System.`in`.bufferedReader().lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
            println(answer(line, context, modules, extras))
            // Flushed after every answer so a caller reading the pipe sees each line at once.
            System.out.flush()
        }
    }

    private fun answer(line: String, context: ReactApplicationContext, modules: Map<String, NativeModule>, extras: Map<String, ExtraModule>): String {
        if (line == "screen") {
            val activity = context.currentActivity ?: return "screen none"
            val fullscreen = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0
            return "screen ${activity.javaClass.simpleName} fullscreen=$fullscreen"
        }
        val (moduleName, methodName, argsText) = callLine.matchEntire(line)?.destructured
            ?: return "error not a call: $line (Module.method [json args], or screen)"
        val args = try {
            // No argument text means zero arguments; otherwise the text must be one whole JSON
            // array, such as [1, "a"].
            if (argsText.isBlank()) JSONArray() else JSONArray(argsText)
        } catch (e: Exception) {
            return "error args are not a JSON array: ${e.message}"
        }
        // Extra modules are looked up before native ones, so an extra module with a native
        // module's name hides it.
        extras[moduleName]?.let { return it.call(methodName, args) }
        val module = modules[moduleName] ?: return "error unknown module $moduleName"
        // Overloads are not told apart: the first method with that name in the sorted list is the
        // one called.
        val method = reactMethods(module).firstOrNull { it.name == methodName }
            ?: return "error $moduleName has no method $methodName"
        return call(module, method, args)
    }

    private fun reactMethods(module: NativeModule): List<Method> =
        module.javaClass.methods.filter { it.isAnnotationPresent(ReactMethod::class.java) }.sortedBy { it.name }

    private fun call(module: NativeModule, method: Method, args: JSONArray): String {
        val types = method.parameterTypes.toList()
        // A trailing Promise parameter is filled by Answer and not counted among the JSON
        // arguments, so (String, Promise) takes exactly one argument.
        val takesPromise = types.lastOrNull() == Promise::class.java
        val argTypes = if (takesPromise) types.dropLast(1) else types
        val name = "${module.getName()}.${method.name}"
        if (args.length() != argTypes.size) {
            return "error $name takes ${argTypes.size} args (${argTypes.joinToString { it.simpleName }}), got ${args.length()}"
        }
        // Every argument is converted before the call is submitted, so a bad argument never
        // reaches the module.
        val values = try {
            argTypes.mapIndexed { i, type -> fromJson(args.get(i), type) }
        } catch (e: IllegalArgumentException) {
            return "error $name: ${e.message}"
        }
        val answer = Answer()
        val done = nativeModulesThread.submit {
            method.invoke(module, *(if (takesPromise) values + answer else values).toTypedArray())
        }
        // Pumping the main looper while the call runs lets work the method posts there run while
        // the method is still in progress.
        while (!done.isDone) runMainLooper(5)
        try {
            done.get()
        } catch (e: ExecutionException) {
            // Reflection wraps the method's own exception in InvocationTargetException, so the
            // target exception is unwrapped to show the real cause.
            val cause = (e.cause as? InvocationTargetException)?.targetException ?: e.cause
            return "error $name threw $cause"
        }
        // One more pump runs whatever the method posted just before returning, so a method without
        // a promise has its main-thread effects applied before ok is printed.
        runMainLooper(0)
        if (!takesPromise) return "ok"
        // The promise may be answered later from any thread, so the wait runs in 5 ms steps,
        // pumping the looper between them, for at most 5 minutes.
        val deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(5)
        while (!answer.latch.await(5, TimeUnit.MILLISECONDS)) {
            runMainLooper(0)
            if (System.nanoTime() > deadline) return "error $name: no answer in 5 minutes"
        }
        runMainLooper(0)
        return answer.text
    }

    private fun runMainLooper(sleepMs: Long) {
        shadowOf(Looper.getMainLooper()).idle()
        if (sleepMs > 0) Thread.sleep(sleepMs)
    }

    /**
     * Numbers are narrowed by toInt for Int parameters, so 3.7 becomes 3. A JSON null reaches only
     * non-primitive parameters, and anything that doesn't fit, such as a string for an Int, throws
     * the IllegalArgumentException that call turns into an error line.
     */
    private fun fromJson(value: Any?, type: Class<*>): Any? = when {
        value == JSONObject.NULL && !type.isPrimitive -> null
        type == String::class.java && value is String -> value
        type == ReadableMap::class.java && value is JSONObject -> toReadableMap(value)
        (type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType) && value is Number -> value.toDouble()
        (type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType) && value is Number -> value.toInt()
        (type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType) && value is Boolean -> value
        else -> throw IllegalArgumentException("$value does not fit ${type.simpleName}")
    }

    /**
     * Every number is stored as a double, so 1 becomes 1.0; any other scalar, such as a string, is
     * put as its text.
     */
    private fun toReadableMap(json: JSONObject): WritableMap {
        val map = Arguments.createMap()
        json.keys().forEach { key ->
            when (val v = json.get(key)) {
                JSONObject.NULL -> map.putNull(key)
                is Boolean -> map.putBoolean(key, v)
                is Number -> map.putDouble(key, v.toDouble())
                is JSONObject -> map.putMap(key, toReadableMap(v))
                is JSONArray -> map.putArray(key, toWritableArray(v))
                else -> map.putString(key, v.toString())
            }
        }
        return map
    }

    private fun toWritableArray(json: JSONArray): WritableArray {
        val array = Arguments.createArray()
        for (i in 0 until json.length()) {
            when (val v = json.get(i)) {
                JSONObject.NULL -> array.pushNull()
                is Boolean -> array.pushBoolean(v)
                is Number -> array.pushDouble(v.toDouble())
                is JSONObject -> array.pushMap(toReadableMap(v))
                is JSONArray -> array.pushArray(toWritableArray(v))
                else -> array.pushString(v.toString())
            }
        }
        return array
    }

    /** The promise a call gets: keeps its first answer as the line to print. */
    private class Answer : Promise {
        /**
         * Counted down on the first answer; call waits on it.
         */
        val latch = CountDownLatch(1)

        /**
         * Written by whichever thread answers and read by call once the latch opens.
         */
        @Volatile
        var text = ""

        /**
         * Synchronized with the count check, so two answers racing from different threads can't
         * both write text; every later answer is dropped.
         */
        @Synchronized
        private fun answer(line: String) {
            if (latch.count == 0L) return
            text = line
            latch.countDown()
        }

        override fun resolve(value: Any?) = answer("resolve ${toJson(value)}")

        /**
         * Only the code and message are printed, the throwable is not, and a null message prints
         * as null.
         */
        override fun reject(code: String, message: String?, throwable: Throwable?) = answer("reject $code $message")
    }

    companion object {
        /** JSON text of a promise's value; slashes are left unescaped. */
        fun toJson(value: Any?): String {
            val plain = when (value) {
                is ReadableMap -> value.toHashMap()
                is WritableArray -> value.toArrayList()
                else -> value
            }
            // Wrapping the value in a one-element array lets JSONArray format any value, even a
            // bare string or number, and the outer brackets are then cut off: "a" becomes ["a"],
            // then "a".
            val text = JSONArray().put(JSONObject.wrap(plain)).toString()
            return text.substring(1, text.length - 1).replace("\\/", "/")
        }

        @JvmStatic
        fun main(args: Array<String>) {
            // Runs Bridge's single test through JUnit, prints any failure trace to standard error,
            // and exits with 0 only when it passed.
            val result = JUnitCore().run(Bridge::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
