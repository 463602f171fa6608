/*
 * Pairs a byte offset with a length to describe one byte range.
 */
package com.dravovo.myunvd.videoproxy

internal data class HlsByteRangeSpec(val offset: Long, val length: Long)
