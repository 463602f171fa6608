package core

/**
 * Thrown when the download manager cannot take a request; code tells the cause.
 */
class ManagerException(message: String, val code: Int) : RuntimeException(message)
