// Stand-in for Glide's RequestManager: lifecycle is the lifecycle it listens to.
package com.bumptech.glide

class RequestManager(val lifecycle: Lifecycle) {
    /** A lifecycle holding its listeners. */
    class Lifecycle {
        val listeners: MutableSet<Any> = LinkedHashSet()

        /** Adds a listener. */
        fun addListener(listener: Any) {
            // Only stores it, where Glide's lifecycles also call the listener at once for their
            // current state.
            listeners.add(listener)
        }
    }
}
