/*
 * cleanUp clears the reference, then closes its resource; if close throws, the reference stays
 * cleared.
 */
package common

import ref.TrackedReference
import java.lang.ref.ReferenceQueue

/**
 * Closes the resource of each tracked reference once its referent is collected.
 */
class ReferenceCleaner {
    val referenceQueue: ReferenceQueue<Any> = ReferenceQueue()

    fun cleanUp(reference: TrackedReference) {
        reference.clear()
        reference.resource.close()
    }
}
