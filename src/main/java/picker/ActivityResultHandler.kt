/*
 * A one-method callback that takes an activity result, passed untyped.
 */
package picker

/** Receives an activity result (a ResultData). */
fun interface ActivityResultHandler {
    fun onActivityResult(result: Any?)
}
