package model

/** A transport context events are stored and uploaded for. */
data class TransportTarget(val name: String)
