// Stand-in for Guava's ListenableFuture, a future result.
package com.google.common.util.concurrent

interface z_2
