package request

import callback.ErrorCallback

/**
 * An enqueue request and the callback that hears of its failure.
 */
class EnqueueAction(val callback: ErrorCallback?)
