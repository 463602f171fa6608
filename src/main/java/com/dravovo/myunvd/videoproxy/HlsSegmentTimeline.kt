/*
 * Ties a resource id to a start and an end time, in seconds.
 */
package com.dravovo.myunvd.videoproxy

internal data class HlsSegmentTimeline(
    val resourceId: String,
    val startSec: Double,
    val endSec: Double,
)
