package com.dravovo.myunvd.videoproxy

import android.util.Log
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Request
import ranges.ByteBlockRange

// ProxySession: its fields, its warm-up and prefetch routines, probing of the upstream length and
// layout, download speed accounting, and byte-offset and scheduling helpers.
object VideoStreamProxyEngine {
    private const val TAG = "VideoStreamProxy"

    /** Smallest upstream length the proxy accepts as a playable file. */
    private const val MIN_PLAYABLE_CONTENT_LENGTH = 8192L

    private const val RESUME_LAYOUT_PROBE_WAIT_MS = 3_000L

    private const val SEEK_CHUNK_SEEK_QUEUE_PRIORITY = -2000
    private const val SEEK_CHUNK_LOOKAHEAD_QUEUE_PRIORITY = -500
    private const val SUSTAIN_QUEUE_PRIORITY = -502

    private const val LAYOUT_PROBE_BYTES = 1024 * 1024L

    private const val RESUME_PROBE_PRIORITY = -1200

    private const val FAST_START_MDAT_PREFETCH_BYTES = 64L * 1024L * 1024L

    private const val FAST_START_MDAT_CONTIGUOUS_BYTES = 512L * 1024L

    class ProxySession(
        private val sessionId: String,
        private val originUrl: String,
        private val chunkSize: Int,
        private val mediaFileName: String,
        private val initialPlaybackSec: Double,
        private val durationSecHint: Double,
        private val chunkReady: ConcurrentHashMap<Int, Boolean>,
        private val lastRequestedChunk: AtomicInteger,
        private val downloadStatsLock: Any,
        private val playbackAnchorLock: Any,
        private val upstreamFlightLock: Any,
        private val raf: RandomAccessFile,
    ) {
        @Volatile var contentLength: Long = 0L

        @Volatile var upstreamHeaders: Map<String, String> = emptyMap()

        @Volatile var downloadSpeedBytesPerSec: Double = 0.0

        @Volatile private var downloadedBytesTotal: Long = 0L

        @Volatile private var lastDownloadSpeedSampleBytes: Long = 0L

        @Volatile private var lastDownloadSpeedSampleAtNs: Long = 0L

        @Volatile var mdatStartByte: Long = 0L

        @Volatile var detectedContentType: String? = null

        private var mp4Parser: Mp4Parser? = null

        private var upstreamInFlight: Int = 0

        private fun prefetchResumePlaybackBlocking() {
            val durationSec = safeDurationHintSec(durationSecHint)
            val parser = mp4Parser
            val centerByte =
                if (parser != null) {
                    resolveByteOffsetForTime(parser, initialPlaybackSec, durationSec)
                } else {
                    linearByteOffset(initialPlaybackSec, durationSec)
                }
            Log.i(
                TAG,
                "prefetchResumePlayback session=$sessionId sec=$initialPlaybackSec " +
                    "dur=$durationSec centerByte=$centerByte parser=${parser != null} " +
                    "contentLength=$contentLength headAvail=${downloadedPrefixLength()}",
            )
            // The anchor is published under playbackAnchorLock before any range is queued.
            synchronized(playbackAnchorLock) {
                lastPlaybackByte = centerByte
            }
            val block = resumePumpBlockRange(centerByte, activePreBufferVlcSecHint(), durationSec)
            Log.i(
                TAG,
                "prefetchResumePlayback enqueue session=$sessionId block=${block.start}-${block.end} " +
                    "anchorChunk=${centerByte / chunkSize}",
            )
            enqueueRangeForBytes(block.start, block.end, RESUME_PROBE_PRIORITY)
            enqueueResumeStartupBurst((centerByte / chunkSize).toInt())
            val anchorChunk = (centerByte / chunkSize).toInt()
            // A missing anchor chunk after 20 s, or any wait failure, is only logged. The initial
            // buffer download starts either way.
            try {
                waitForChunkIndex(anchorChunk, System.currentTimeMillis() + 20_000L, -2000)
                Log.i(
                    TAG,
                    "prefetchResumePlayback anchor ready session=$sessionId chunk=$anchorChunk byte=$centerByte",
                )
            } catch (e: Exception) {
                Log.w(
                    TAG,
                    "prefetchResumePlayback anchor partial session=$sessionId chunk=$anchorChunk (${e.message})",
                )
            }
            startInitialBufferDownload()
        }

        /**
         * Only grows the cache file and never truncates it. It is synchronized on raf because the
         * same file handle is shared. Failures are logged and the cache stays at its current
         * length.
         */
        private fun preallocateCacheToContentLength() {
            val contentLength = this.contentLength
            if (contentLength <= 0L) return
            try {
                synchronized(raf) {
                    if (raf.length() < contentLength) {
                        raf.setLength(contentLength)
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "preallocate failed session=$sessionId", e)
            }
        }

        /** Resume: wait for everything before mdat (the moov head) once mdat's start is known. */
        private fun prefetchFastStartMoovHeadBlockingForResume() {
            // Does nothing until mdatStartByte is known. Everything from 0 to mdatStartByte-1 is
            // treated as the moov head.
            if (mdatStartByte > 0L && contentLength >= MIN_PLAYABLE_CONTENT_LENGTH) {
                val moovEnd = mdatStartByte - 1L
                Log.i(
                    TAG,
                    "warmUp resume moov-head wait session=$sessionId range=0-$moovEnd mdatStart=$mdatStartByte",
                )
                enqueueRangeForBytes(0L, moovEnd, RESUME_PROBE_PRIORITY)
                try {
                    waitForRange(0L, moovEnd, 8_000L)
                    Log.i(TAG, "warmUp resume moov-head ready session=$sessionId bytes=0-$moovEnd")
                } catch (e: Exception) {
                    Log.w(TAG, "warmUp resume moov-head partial session=$sessionId (${e.message})")
                }
            }
        }

        /** Queue up to 64 MB of the head and wait briefly for its first part. */
        private fun prefetchMdatHeadBlocking() {
            if (contentLength < MIN_PLAYABLE_CONTENT_LENGTH) return
            // Queues up to 64 MiB but blocks for at most 3 s on roughly the first 1 MiB, as
            // adjusted by warmUpBlockingEnd.
            val prefetchEnd = minOf(FAST_START_MDAT_PREFETCH_BYTES, contentLength) - 1L
            val waitEnd = warmUpBlockingEnd(minOf(LAYOUT_PROBE_BYTES, contentLength) - 1L)
            Log.i(
                TAG,
                "warmUp head blocking session=$sessionId wait=0-$waitEnd prefetch=0-$prefetchEnd/$contentLength",
            )
            enqueueRangeForBytes(0L, prefetchEnd, -450)
            try {
                waitForRange(0L, waitEnd, 3_000L)
            } catch (e: Exception) {
                Log.w(TAG, "warmUp head partial $sessionId (${e.message})")
            }
        }

        /** Fast-start MP4: wait for moov, then for the first contiguous part of mdat. */
        private fun prefetchMdatHeadForFastStart() {
            if (contentLength < MIN_PLAYABLE_CONTENT_LENGTH) return
            if (mdatStartByte <= 0L) {
                Log.w(TAG, "warmUp fast-start skip head prefetch $sessionId (mdat unknown)")
                return
            }
            val moovEnd = mdatStartByte - 1L
            // Example: mdatStartByte 2,000,000 on a 1 GB file gives headEnd 6,194,303 and
            // contiguousEnd 2,524,287. If mdat starts at or past 64 MiB, headEnd falls before it
            // and the contiguous wait is skipped.
            val headEnd =
                minOf(mdatStartByte + 4_194_304, minOf(FAST_START_MDAT_PREFETCH_BYTES, contentLength)) - 1L
            Log.i(
                TAG,
                "warmUp fast-start session=$sessionId waitMoov=0-$moovEnd prefetchMdat=" +
                    "$mdatStartByte-$headEnd/$contentLength",
            )
            // The queued range starts at 0, so moov and the mdat head are fetched as one span.
            enqueueRangeForBytes(0L, headEnd, -450)
            markWarmUpPhase("prefetch-moov-wait-start", "moovEnd=$moovEnd")
            try {
                waitForRange(0L, moovEnd, 8_000L)
            } catch (e: Exception) {
                Log.w(TAG, "warmUp fast-start moov partial $sessionId (${e.message})")
            }
            markWarmUpPhase("prefetch-moov-wait-done", "headEnd=$headEnd")
            val contiguousEnd =
                minOf(mdatStartByte + FAST_START_MDAT_CONTIGUOUS_BYTES - 1L, minOf(headEnd, contentLength - 1L))
            if (contiguousEnd >= mdatStartByte) {
                markWarmUpPhase("prefetch-mdat-contiguous-wait-start", "range=$mdatStartByte-$contiguousEnd")
                try {
                    waitForRange(mdatStartByte, contiguousEnd, 8_000L)
                    Log.i(
                        TAG,
                        "warmUp fast-start mdat contiguous ready session=$sessionId " +
                            "range=$mdatStartByte-$contiguousEnd",
                    )
                } catch (e: Exception) {
                    Log.w(TAG, "warmUp fast-start mdat contiguous partial session=$sessionId (${e.message})")
                }
                markWarmUpPhase("prefetch-mdat-contiguous-wait-done", "end=$contiguousEnd")
            }
        }

        /** Resume: fetch only the first 1 MB (moov area) and wait briefly for it. */
        private fun prefetchMoovOnlyForResume() {
            if (contentLength < MIN_PLAYABLE_CONTENT_LENGTH) return
            val waitEnd = warmUpBlockingEnd(minOf(LAYOUT_PROBE_BYTES, contentLength) - 1L)
            Log.i(TAG, "warmUp resume-moov session=$sessionId wait=0-$waitEnd/$contentLength")
            enqueueRangeForBytes(0L, waitEnd, RESUME_PROBE_PRIORITY)
            try {
                waitForRange(0L, waitEnd, 3_000L)
            } catch (e: Exception) {
                Log.w(TAG, "warmUp resume-moov partial $sessionId (${e.message})")
            }
        }

        /**
         * Fetch the last 4 MB (where a non-fast-start MP4 keeps moov) straight into the cache;
         * on failure hand the range to the workers and wait briefly for its last 1 MB.
         */
        private fun prefetchTailMoovBlocking() {
            if (contentLength < MIN_PLAYABLE_CONTENT_LENGTH) return
            // Example: contentLength 100,000,000 gives tailStart 95,805,696 and waitStart
            // 98,951,424.
            val tailLen = minOf(4_194_304L, contentLength)
            val tailStart = maxOf(0L, contentLength - tailLen)
            val tailEnd = contentLength - 1L
            Log.i(
                TAG,
                "warmUp tail blocking session=$sessionId suffix=-$tailLen range=$tailStart-$tailEnd/$contentLength",
            )
            val lengthHolder = AtomicLong(contentLength)
            val fetched =
                try {
                    fetchUpstreamRangeIntoCache(tailStart, tailEnd, upstreamHeaders, lengthHolder)
                    markChunksReadyForByteRange(tailStart, tailEnd)
                    true
                } catch (e: Exception) {
                    Log.w(TAG, "warmUp tail fetch failed session=$sessionId (${e.message}), use workers")
                    enqueueRangeForBytes(tailStart, tailEnd, -500)
                    false
                }
            val waitLen = minOf(LAYOUT_PROBE_BYTES, contentLength)
            val waitStart = maxOf(tailStart, contentLength - waitLen)
            // A successful direct fetch has already written and marked the tail, so only the
            // worker fallback needs a wait.
            if (!fetched) {
                try {
                    waitForRange(waitStart, tailEnd, 3_000L)
                } catch (e: Exception) {
                    Log.w(TAG, "warmUp tail partial $sessionId (${e.message})")
                }
            }
        }

        /**
         * Tries HEAD first. Any exception, failed status or Content-Length under 8192 falls
         * through to a ranged GET. The GET throws IllegalStateException when no usable total
         * length is found.
         */
        private fun probeContentLength(headerSet: Map<String, String>): Long {
            try {
                val headReq = Request.Builder()
                    .url(originUrl)
                    .head()
                    .apply { headerSet.entries.forEach { header(it.key, it.value) } }
                    .build()
                probeHttpClient.newCall(headReq).execute().use { headResp ->
                    if (headResp.isSuccessful || headResp.code == 206) {
                        val length = headResp.header("Content-Length")?.toLongOrNull()
                        if (length != null && length >= MIN_PLAYABLE_CONTENT_LENGTH) {
                            return length
                        }
                    }
                }
            } catch (e: Exception) {
                Log.d(TAG, "HEAD probe skipped $sessionId", e)
            }

            val request = Request.Builder()
                .url(originUrl)
                .header("Range", "bytes=0-65535")
                .apply { headerSet.entries.forEach { header(it.key, it.value) } }
                .build()
            return probeHttpClient.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful && resp.code != 206) throw IllegalStateException("probe failed: ${resp.code}")
                val bytes = resp.body?.bytes() ?: ByteArray(0)
                val contentRange = resp.header("Content-Range")
                val probedContentLength =
                    if (contentRange != null && contentRange.contains("/")) {
                        contentRange.substringAfterLast("/").toLongOrNull() ?: -1L
                    } else if (resp.code == 200) {
                        resp.header("Content-Length")?.toLongOrNull() ?: -1L
                    } else {
                        -1L
                    }
                if (probedContentLength < MIN_PLAYABLE_CONTENT_LENGTH) {
                    throw IllegalStateException("probe failed: ${resp.code} len=$probedContentLength")
                }
                // The sniff only logs. An unrecognised format still returns the length.
                if (bytes.size >= 8 && sniffContentType(bytes) == null) {
                    Log.w(TAG, "range probe unrecognized format, proceeding anyway: $sessionId")
                }
                probedContentLength
            }
        }

        @Volatile private var layoutProbed: Boolean = false

        @Volatile private var fastStartMp4: Boolean = false

        /**
         * Resume path: probe the MP4 layout from the downloaded prefix, waiting up to 3 s
         * for its first 1 MB. Returns whether the file is fast-start MP4.
         */
        private fun probeFastStartLayoutForResume(): Boolean {
            // The result is cached after the first full probe. layoutProbed is set even when the
            // wait timed out, so a partial prefix is never re-probed. Content under 8192 bytes
            // returns false without caching.
            if (layoutProbed) return fastStartMp4
            if (contentLength < MIN_PLAYABLE_CONTENT_LENGTH) return false
            val probeEnd = warmUpBlockingEnd(minOf(LAYOUT_PROBE_BYTES, contentLength) - 1L)
            enqueueRangeForBytes(0L, probeEnd, RESUME_PROBE_PRIORITY)
            try {
                waitForRange(0L, probeEnd, RESUME_LAYOUT_PROBE_WAIT_MS)
            } catch (e: Exception) {
                Log.w(TAG, "resume layout probe partial $sessionId (${e.message})")
            }
            markWarmUpPhase("layout-probe-download-done", "probeEnd=$probeEnd resume=true")
            applyMp4LayoutFromDownloadedPrefix()
            layoutProbed = true
            return fastStartMp4
        }

        @Volatile private var lastPlaybackByte: Long = 0L

        /**
         * Reads an ISO BMFF box header's big-endian 32-bit size at offset. A size of 1 means a
         * 64-bit size follows the 4-byte type, at offset+8..15. Returns -1 when buf's first len
         * bytes don't hold the whole size field. A size of 0 is returned as 0.
         */
        private fun readBoxSize(buf: ByteArray, offset: Int, len: Int): Long {
            if (offset + 8 > len) return -1L
            val size32 = ((buf[offset].toLong() and 0xFFL) shl 24) or
                ((buf[offset + 1].toLong() and 0xFFL) shl 16) or
                ((buf[offset + 2].toLong() and 0xFFL) shl 8) or
                (buf[offset + 3].toLong() and 0xFFL)
            if (size32 == 1L) {
                if (offset + 16 > len) return -1L
                return ((buf[offset + 8].toLong() and 0xFFL) shl 56) or
                    ((buf[offset + 9].toLong() and 0xFFL) shl 48) or
                    ((buf[offset + 10].toLong() and 0xFFL) shl 40) or
                    ((buf[offset + 11].toLong() and 0xFFL) shl 32) or
                    ((buf[offset + 12].toLong() and 0xFFL) shl 24) or
                    ((buf[offset + 13].toLong() and 0xFFL) shl 16) or
                    ((buf[offset + 14].toLong() and 0xFFL) shl 8) or
                    (buf[offset + 15].toLong() and 0xFFL)
            }
            return size32
        }

        /** Adds to the byte total and updates the smoothed download speed at most every 0.5 s. */
        private fun recordBytesDownloaded(byteCount: Int) {
            if (byteCount <= 0) return
            synchronized(downloadStatsLock) {
                downloadedBytesTotal += byteCount.toLong()
                val nowNs = System.nanoTime()
                // The first call only sets the baseline, so no speed exists until a later call at
                // least 0.5 s after it.
                if (lastDownloadSpeedSampleAtNs > 0L) {
                    val elapsedSec = (nowNs - lastDownloadSpeedSampleAtNs) / 1e9
                    if (elapsedSec >= 0.5) {
                        val deltaBytes = downloadedBytesTotal - lastDownloadSpeedSampleBytes
                        if (deltaBytes > 0L) {
                            val sampleSpeed = deltaBytes / elapsedSec
                            downloadSpeedBytesPerSec =
                                if (downloadSpeedBytesPerSec <= 0.0) {
                                    sampleSpeed
                                } else {
                                    // Smoothed speed keeps 35% of the new sample. Example: old
                                    // 1,000,000 B/s and sample 2,000,000 B/s give 1,350,000 B/s.
                                    sampleSpeed * 0.35 + downloadSpeedBytesPerSec * 0.65
                                }
                        }
                        // The baseline moves even when deltaBytes is not positive, so each sample
                        // covers at least 0.5 s.
                        lastDownloadSpeedSampleBytes = downloadedBytesTotal
                        lastDownloadSpeedSampleAtNs = nowNs
                    }
                } else {
                    lastDownloadSpeedSampleBytes = downloadedBytesTotal
                    lastDownloadSpeedSampleAtNs = nowNs
                }
            }
        }

        private fun releaseUpstreamSlot() {
            synchronized(upstreamFlightLock) {
                // Clamped at zero so an extra release cannot drive the in-flight count negative.
                upstreamInFlight = maxOf(0, upstreamInFlight - 1)
            }
        }

        /** Parser byte offset for the time, unless it strays too far from the linear estimate. */
        private fun resolveByteOffsetForTime(parser: Mp4Parser, timeSec: Double, durationSec: Double): Long {
            val contentLength = this.contentLength
            if (contentLength <= 0L) return 0L
            val parsedByte = clampByte(parser.getByteOffsetForTime(timeSec))
            val linearByte = linearByteOffset(timeSec, durationSec)
            // Tolerance is about 30 s of average bitrate, clamped to 64..512 MiB. Example: 20 GiB
            // over 3600 s gives about 178,956,970 bytes. 2 GiB over 3600 s is below the floor, so
            // it uses 67,108,864.
            val tolerance =
                maxOf(
                    67_108_864L,
                    minOf(536_870_912L, (contentLength / safeDurationHintSec(durationSec) * 30.0).toLong()),
                )
            return if (kotlin.math.abs(parsedByte - linearByte) > tolerance) linearByte else parsedByte
        }

        /** Resume-aware anchor byte; null if not a resume session or contentLength unknown. */
        private fun resumeAnchorByte(): Long? {
            if (!isResumeSession() || contentLength <= 0L) return null
            // The divisor is at least 1e-4, and the ratio is clamped to 0..1 so the anchor stays
            // inside the file.
            val ratio =
                (initialPlaybackSec / durationSecHint.coerceAtLeast(1e-4)).coerceIn(0.0, 1.0)
            return timeRatioToByteOffset(ratio, contentLength, detectedContentType ?: responseContentType())
        }

        /** Resume pump window: from the anchor's chunk start to at least four chunks past the anchor. */
        private fun resumePumpBlockRange(center: Long, aheadSec: Double, durationSec: Double): ByteBlockRange {
            val contentLength = this.contentLength
            // The window covers at least four chunks, or aheadSec worth of bytes at the average
            // bitrate, capped at the last byte.
            val aheadBytes = maxOf(chunkSize.toLong() * 4, (aheadSec / durationSec * contentLength).toLong())
            val anchorStart = anchorChunkByteStart(center)
            val end = minOf(contentLength - 1L, center + aheadBytes)
            return ByteBlockRange(anchorStart, end)
        }

        /**
         * A detected type is cached. Sniffing is tried only once chunk 0 is ready. The name-based
         * fallback is not cached, so a later call can still sniff.
         */
        private fun responseContentType(): String {
            detectedContentType?.let { return it }
            if (chunkReady.getOrDefault(0, false)) {
                sniffCachedContentType()?.let {
                    detectedContentType = it
                    return it
                }
            }
            return proxyContentType(originUrl, mediaFileName)
        }

        /** Usable duration in seconds: the input, else the hint, else 1, clamped to 1 s..24 h. */
        private fun safeDurationHintSec(input: Double): Double {
            var duration = input
            // !(duration > 0.1) also rejects NaN. Example: input 0.05 with hint 5400 gives 5400.
            // Input 200000 gives 86400.
            if (duration.isInfinite() || duration.isNaN() || !(duration > 0.1)) {
                val hint = durationSecHint
                duration = if (!hint.isInfinite() && !hint.isNaN() && hint > 0.1) hint else 1.0
            }
            return duration.coerceIn(1.0, 86_400.0)
        }

        private fun scheduleChunksForRange(start: Long, end: Long) {
            val contentLength = this.contentLength
            if (contentLength <= 0L) return
            val safeStart = start.coerceAtLeast(0L)
            val lastByte = contentLength - 1L
            val safeEnd = minOf(end, lastByte)
            // Metadata-tail requests are only queued and leave lastRequestedChunk unchanged.
            if (isMetadataTailRange(safeStart, safeEnd)) {
                enqueueRangeForBytes(safeStart, safeEnd, -500)
                return
            }
            val startChunk = (safeStart / chunkSize).toInt()
            val endChunk = (safeEnd / chunkSize).toInt()
            lastRequestedChunk.set(startChunk)
            // The seek start chunk gets -2000, the same value the resume anchor wait uses. The
            // rest of the requested span gets -1500, and the 64 MiB forward preheat gets -1200.
            offerTask(startChunk, SEEK_CHUNK_SEEK_QUEUE_PRIORITY)
            for (ci in (startChunk + 1)..endChunk) {
                offerTask(ci, -1500)
            }
            val preheatEnd = minOf(lastByte, 67_108_864L + safeStart)
            enqueueRangeForBytes(
                safeStart,
                preheatEnd,
                -1200,
            )
            val behindEnd = safeStart - 1L
            if (behindEnd > 0L) {
                // Covers 8 MiB plus one byte behind the seek. Example: safeStart 10,000,000 gives
                // 1,611,391..9,999,999.
                val behindStart = maxOf(0L, safeStart - 8_388_609L)
                if (behindStart <= behindEnd) {
                    enqueueRangeForBytes(
                        behindStart,
                        behindEnd,
                        SEEK_CHUNK_LOOKAHEAD_QUEUE_PRIORITY,
                    )
                }
            }
        }

        private fun scheduleChunksForResumeSession(reqStart: Long, reqEnd: Long) {
            // Intentionally does nothing.
        }

        private fun schedulePrefetchChunks(start: Long, end: Long) {
            if (contentLength <= 0L || end < start) return
            val startChunk = (start.coerceAtLeast(0L) / chunkSize).toInt()
            val endChunk = (minOf(end, contentLength - 1L) / chunkSize).toInt()
            if (startChunk > endChunk) return
            for (ci in startChunk..endChunk) {
                // Priority starts at 8 and rises by one per chunk from startChunk.
                offerTask(ci, ci - startChunk + 8)
            }
        }

        private fun scheduleSustainPrefetch(centerByte: Long, linearSec: Double, durationSec: Double) {
            val contentLength = this.contentLength
            if (contentLength <= 0L || durationSec <= 0.1) return
            // Lookahead is at least 96 chunks, or linearSec of average bitrate if that is larger.
            val aheadBytes =
                maxOf(chunkSize.toLong() * 96, (linearSec / durationSec * contentLength).toLong())
            val followBytes = chunkSize.toLong() * (if (isResumeSession()) 96 else 64)
            val aheadChunks = if (!isResumeSession()) 64 else 96
            val (preStart, preEnd) = seekForwardByteRange(centerByte, aheadBytes)
            // The queued range ends at whichever is further: the lookahead end, or the follow
            // distance capped at the last byte.
            val ranged = maxOf(preEnd, minOf(contentLength - 1L, followBytes + centerByte))
            // Resume sessions burst 96 chunks ahead with none behind. Others burst 64 ahead and 4
            // behind.
            enqueueSeekBurst((centerByte / chunkSize).toInt(), if (isResumeSession()) 0 else 4, aheadChunks)
            enqueueRangeForBytes(
                preStart,
                ranged,
                SUSTAIN_QUEUE_PRIORITY,
            )
        }

        private fun seekForwardByteRange(centerByte: Long, aheadBytes: Long): Pair<Long, Long> {
            val contentLength = this.contentLength
            if (contentLength <= 0L) return 0L to 0L
            val lastByte = contentLength - 1L
            val center = centerByte.coerceIn(0L, lastByte)
            val centerChunk = (center / chunkSize).toInt()
            // start is aligned down to the chunk boundary. end is never before start and never
            // past the last byte.
            val centerChunkStart = minOf(centerChunk.toLong() * chunkSize, lastByte)
            val start = centerChunkStart
            val end = minOf(lastByte, maxOf(start, center + aheadBytes))
            return start to end
        }
    }
}
