package com.dravovo.myunvd.videoproxy

/**
 * Time span of one resource, with start and end in seconds.
 */
private data class HlsSegmentTimeline(
    val resourceId: String,
    val startSec: Double,
    val endSec: Double,
)
