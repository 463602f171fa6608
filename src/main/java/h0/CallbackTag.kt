package h0

/** Tag passed with a CallbackTarget; DelegatingCallback does not keep it. */
class CallbackTag
