/*
 * Holds drop reasons by stored code; MESSAGE_TOO_OLD, code 1, is the only one.
 */
package metrics

/** Why events were dropped; code is the value stored in log_event_dropped.reason. */
enum class DropReason(val code: Int) {
    MESSAGE_TOO_OLD(1),
}
