package callback

/** Tag passed with a CallbackTarget; DelegatingCallback does not keep it. */
class CallbackTag
