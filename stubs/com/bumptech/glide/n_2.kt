// Stand-in for Glide's RequestManager: j is the lifecycle it listens to.
package com.bumptech.glide

class n_2(val j: Lifecycle) {
    /** A lifecycle holding its listeners. */
    class Lifecycle {
        val listeners: MutableSet<Any> = LinkedHashSet()

        /** Adds a listener. */
        fun i(listener: Any) {
            listeners.add(listener)
        }
    }
}
