// Stand-in for Guava's AsyncFunction under another method name: applyAsync gives the future of a value.
// (AsyncFunction.apply(Any?) cannot sit beside Condition.apply(Any?): Boolean in DelegatingCallback.)
package com.google.common.util.concurrent

fun interface AsyncFunctionBody {
    fun applyAsync(input: Any?): ListenableFuture<*>
}
