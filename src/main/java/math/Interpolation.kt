/*
 * Scales (end - start) by t and adds offset: (10, 2, 0.5, 2) gives 8 * 0.5 + 2 = 6.
 */
package math

object Interpolation {
    /** (end - start) * t + start when called as (end, start, t, start): start at t = 0, end at t = 1. */
    fun interpolate(end: Float, start: Float, t: Float, offset: Float): Float = (end - start) * t + offset
}
