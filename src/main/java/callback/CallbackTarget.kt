package callback

/** The target of a DelegatingCallback made with the (target, tag) constructor, which uses id 29. */
open class CallbackTarget
