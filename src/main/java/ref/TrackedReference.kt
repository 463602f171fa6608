package ref

import java.io.Closeable
import java.lang.ref.PhantomReference
import java.lang.ref.ReferenceQueue

/**
 * Tracks a referent and the resource to close once the referent is collected.
 */
class TrackedReference(referent: Any, queue: ReferenceQueue<Any>, val resource: Closeable) : PhantomReference<Any>(referent, queue)
