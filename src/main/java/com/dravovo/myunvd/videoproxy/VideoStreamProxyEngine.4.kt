package com.dravovo.myunvd.videoproxy

import android.util.Log
import okhttp3.Call
import okhttp3.Request
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object VideoStreamProxyEngine {
    private const val SMALL_WRITE_BUFFER = 32 * 1024
    private const val SEEK_REQUEST_TIMEOUT_NEAR_PLAYBACK_MS = 45_000L
    private const val SEEK_REQUEST_TIMEOUT_FAR_MS = 60_000L
    private const val DEFAULT_PREFETCH_AHEAD_BYTES = 128L * 1024 * 1024
    private const val STREAMING_PREFETCH_AHEAD_BYTES = 256L * 1024 * 1024
    private const val ABSOLUTE_PREFETCH_AHEAD_CAP_BYTES = 512L * 1024 * 1024
    private const val RESUME_STARTUP_GAP_CHUNKS = 4
    private const val PARALLEL_BOOTSTRAP_CHUNKS = 6

    /**
     * Mirrors one origin URL into raf in chunkSize pieces; chunkReady records which pieces are
     * fully cached, and a missing key means not ready.
     */
    class ProxySession(
        private val sessionId: String,
        private val originUrl: String,
        private val headers: Map<String, String>,
        private val raf: RandomAccessFile,
        private val chunkSize: Int,
    ) {
        /**
         * -1 until a probe or bootstrap has measured the origin length.
         */
        @Volatile private var contentLength: Long = -1L
        @Volatile private var initialized = false
        @Volatile private var upstreamHeaders: Map<String, String> = emptyMap()
        private val chunkReady = ConcurrentHashMap<Int, Boolean>()
        private val isShutdownRequested = AtomicBoolean(false)
        private val ongoingCalls = ConcurrentHashMap<Int, Call>()

        private val playbackAnchorLock = Any()
        @Volatile private var lastPlaybackByte: Long = 0L

        @Volatile private var fastStartMp4 = false
        @Volatile private var layoutProbed = false
        /**
         * 0 before any layout read and -1 after a failed one; only a positive value limits later
         * layout re-reads.
         */
        @Volatile private var mdatStartByte: Long = 0L

        @Volatile private var detectedContentType: String? = null

        private fun ensureInitialized() {
            if (initialized) return
            synchronized(this) {
                if (initialized) return

                val filteredHeaders = VideoStreamProxyEngineKt.filterUpstreamHeaders(originUrl, headers)
                val attemptSets = listOf(
                    "full" to headers,
                    "filtered" to filteredHeaders,
                    "minimal" to VideoStreamProxyEngineKt.minimalUpstreamHeaders(),
                    "bare" to emptyMap<String, String>(),
                )
                var lastError: Exception? = null
                // Header sets are tried from the caller's full headers down to none; the first set
                // that yields a plausible length becomes upstreamHeaders for every later chunk
                // request.
                for ((label, headerSet) in attemptSets) {
                    try {
                        if (!isResumeSession()) {
                            bootstrapColdStart(headerSet)
                            if (label != "full") {
                                Log.i("VideoStreamProxy", "bootstrap ok with $label headers $sessionId length=$contentLength")
                            }
                            return
                        }

                        val length = probeContentLength(headerSet)
                        // Lengths under 8192 bytes are treated as a rejection, not a failure, and
                        // the next header set is tried.
                        if (length < 8192L) {
                            Log.i(
                                "VideoStreamProxy",
                                "probe $label rejected implausible length=$length session=$sessionId",
                            )
                            continue
                        }
                        contentLength = length
                        upstreamHeaders = headerSet
                        logStartupTiming("probe-done", "length=$contentLength resume=true")
                        Log.i("VideoStreamProxy", "session $sessionId length=$contentLength upstreamHeaders=${upstreamHeaders.size}")
                        preallocateCacheToContentLength()
                        initialized = true
                        if (label != "full") {
                            Log.i("VideoStreamProxy", "probe ok with $label headers $sessionId length=$length")
                        }
                        return
                    } catch (e: Exception) {
                        lastError = e
                        contentLength = -1L
                        initialized = false
                        layoutProbed = false
                        fastStartMp4 = false
                        mdatStartByte = -1L
                        chunkReady.clear()
                        Log.i("VideoStreamProxy", "bootstrap $label failed $sessionId (${e.message})")
                    }
                }
                // Reached only when every header set failed or was rejected; the last thrown error
                // is kept, otherwise the generic missing-length error is raised.
                throw lastError ?: IllegalStateException("missing Content-Length")
            }
        }

        private fun bootstrapColdStart(headerSet: Map<String, String>) {
            val bootstrapWindowEnd = 1_048_575L
            val length = try {
                fetchInitialWindowParallel(headerSet, 0L, bootstrapWindowEnd, PARALLEL_BOOTSTRAP_CHUNKS)
            } catch (e: Exception) {
                Log.w(
                    "VideoStreamProxy",
                    "bootstrap parallel failed session=$sessionId (${e.message}), fallback single range",
                )
                val holderLength = AtomicLong(-1L)
                fetchUpstreamRangeIntoCache(0L, bootstrapWindowEnd, headerSet, holderLength)
                val length = holderLength.get()
                // A short or unknown length rethrows the parallel error so ensureInitialized moves
                // on to the next header set.
                if (length < 8192L) throw e
                contentLength = length
                upstreamHeaders = headerSet
                preallocateCacheToContentLength()
                initialized = true
                markChunksReadyForByteRange(0L, min(bootstrapWindowEnd, length - 1L))
                // Set before the layout read so detectFastStartMp4 returns this result instead of
                // probing again.
                layoutProbed = true
                applyMp4LayoutFromDownloadedPrefix()
                logStartupTiming("probe-done", "length=$contentLength parallel=1 fallback=true")
                logStartupTiming(
                    "bootstrap-done",
                    "fastStart=$fastStartMp4 mdatStart=$mdatStartByte written=${downloadedPrefixLength()}",
                )
                return
            }
            contentLength = length
            upstreamHeaders = headerSet
            logStartupTiming("probe-done", "length=$contentLength parallel=$PARALLEL_BOOTSTRAP_CHUNKS")
            Log.i(
                "VideoStreamProxy",
                "session $sessionId length=$contentLength upstreamHeaders=${upstreamHeaders.size} bootstrap=parallel",
            )
            preallocateCacheToContentLength()
            initialized = true
            // The first 1 MiB is already in the cache, so its chunks are marked ready without a
            // download; for a 600 KiB file only bytes 0..614399 are marked.
            markChunksReadyForByteRange(0L, min(bootstrapWindowEnd, length - 1L))
            layoutProbed = true
            applyMp4LayoutFromDownloadedPrefix()
            logStartupTiming(
                "bootstrap-done",
                "fastStart=$fastStartMp4 mdatStart=$mdatStartByte written=${downloadedPrefixLength()}",
            )
        }

        private fun detectFastStartMp4(): Boolean {
            if (layoutProbed) return fastStartMp4
            if (contentLength < 8192L) return false
            val probeEnd = (min(1_048_576L, contentLength) - 1L)
            enqueueRangeForBytes(0L, probeEnd, -1200)
            try {
                waitForRange(0L, probeEnd, 8_000L)
            } catch (e: Exception) {
                Log.w("VideoStreamProxy", "fast-start probe partial $sessionId (${e.message})")
            }
            markWarmUpPhase("layout-probe-download-done", "probeEnd=$probeEnd")
            // The early returns below leave layoutProbed false, so a later call probes again once
            // more of the prefix is cached.
            val available = downloadedPrefixLength()
            if (available < 32L) {
                mdatStartByte = -1L
                fastStartMp4 = false
                return false
            }
            synchronized(raf) {
                val probeLen = min(8 * 1024L * 1024L, min(available, contentLength))
                val probe = ByteArray(probeLen.toInt())
                raf.seek(0)
                // read may return fewer bytes than asked; only probeRead bytes are parsed, and 8
                // or fewer count as no usable layout.
                val probeRead = raf.read(probe)
                if (probeRead <= 8) {
                    mdatStartByte = -1L
                    fastStartMp4 = false
                    return false
                }
                val layout = parseMp4Layout(probe, probeRead)
                mdatStartByte = layout.mdatStartByte
                fastStartMp4 = layout.moovBeforeMdat && layout.mdatStartByte >= 0L
                if (fastStartMp4) {
                    Log.i(
                        "VideoStreamProxy",
                        "fast-start layout session=$sessionId mdatStart=$mdatStartByte probe=$probeRead",
                    )
                } else if (layout.mdatStartByte >= 0L) {
                    Log.i(
                        "VideoStreamProxy",
                        "non-fast-start MP4 session=$sessionId mdatStart=${layout.mdatStartByte} moovBeforeMdat=${layout.moovBeforeMdat}",
                    )
                } else {
                    Log.i(
                        "VideoStreamProxy",
                        "MP4 layout inconclusive session=$sessionId probe=$probeRead available=$available",
                    )
                }
                layoutProbed = true
                return fastStartMp4
            }
        }

        private fun applyMp4LayoutFromDownloadedPrefix(): Boolean {
            val available = downloadedPrefixLength()
            if (available < 32L) {
                mdatStartByte = -1L
                fastStartMp4 = false
                return false
            }
            synchronized(raf) {
                // Once mdat is located, only the bytes before it are re-read; 0 or -1 falls back
                // to reading up to 8 MiB of the prefix.
                val probeLen = if (mdatStartByte > 0L) {
                    min(mdatStartByte, min(available, contentLength))
                } else {
                    min(1_048_576L * 8, min(available, contentLength))
                }.toInt()
                val probe = ByteArray(probeLen)
                raf.seek(0)
                val probeRead = raf.read(probe)
                if (probeRead <= 8) {
                    mdatStartByte = -1L
                    fastStartMp4 = false
                    return false
                }
                val layout = parseMp4Layout(probe, probeRead)
                mdatStartByte = layout.mdatStartByte
                fastStartMp4 = layout.moovBeforeMdat && layout.mdatStartByte >= 0L
                if (fastStartMp4) {
                    Log.i(
                        "VideoStreamProxy",
                        "fast-start layout session=$sessionId mdatStart=$mdatStartByte probe=$probeRead",
                    )
                } else if (layout.mdatStartByte >= 0L) {
                    Log.i(
                        "VideoStreamProxy",
                        "non-fast-start MP4 session=$sessionId mdatStart=${layout.mdatStartByte} moovBeforeMdat=${layout.moovBeforeMdat}",
                    )
                } else {
                    Log.i(
                        "VideoStreamProxy",
                        "MP4 layout inconclusive session=$sessionId probe=$probeRead available=$available",
                    )
                }
                return fastStartMp4
            }
        }

        private fun effectiveMaxPrefetchBytes(): Long {
            val mime = detectedContentType ?: responseContentType()
            // Matroska/WebM prefetch scales with file size: a 10 GiB file gets 256 MiB (length/80
            // is 128 MiB), 30 GiB gets 384 MiB, and 50 GiB is capped at 512 MiB. Everything else
            // uses 128 MiB.
            return if (mime.contains("matroska") ||
                mime.contains("webm")
            ) {
                val adaptive = max(
                    STREAMING_PREFETCH_AHEAD_BYTES,
                    contentLength / 80,
                )
                min(ABSOLUTE_PREFETCH_AHEAD_CAP_BYTES, adaptive)
            } else {
                DEFAULT_PREFETCH_AHEAD_BYTES
            }
        }

        private fun computeWaitTimeoutMs(start: Long, end: Long): Long {
            val startChunk = (start / chunkSize).toInt()
            val endChunk = (end / chunkSize).toInt()
            val chunkCount = max(1, endChunk - startChunk + 1)
            val seekPosition = (start + end) / 2
            val anchor = playbackAnchorByte(seekPosition)
            // Near means the request midpoint is within 24 chunks of the playback anchor.
            val nearPlayback =
                abs(seekPosition - anchor) <= 24L * chunkSize

            // Examples: 4 chunks near playback wait 10 s, 10 chunks 25 s, 20 chunks hit the 45 s
            // cap; far away, 4 chunks wait 16 s and 15 or more hit the 60 s cap.
            return if (nearPlayback) {
                min(
                    SEEK_REQUEST_TIMEOUT_NEAR_PLAYBACK_MS,
                    max(10_000L, 2_500L * chunkCount),
                )
            } else {
                min(
                    SEEK_REQUEST_TIMEOUT_FAR_MS,
                    max(15_000L, 4_000L * chunkCount),
                )
            }
        }

        private fun enqueueRangeForBytes(start: Long, end: Long, priority: Int) {
            // Does nothing until the content length is known; the end is clamped to the last byte
            // so no chunk past the file is offered.
            if (contentLength <= 0L) return
            val startChunk = (max(0L, start) / chunkSize).toInt()
            val endChunk = (min(end, contentLength - 1L) / chunkSize).toInt()
            for (index in startChunk..endChunk) {
                offerTask(index, priority)
            }
        }

        private fun enqueueResumeStartupBurst(centerChunk: Int) {
            // Only the center chunk and the 4 after it are fetched; nothing before the resume
            // point.
            enqueueSeekBurst(
                centerChunk = centerChunk,
                backward = 0,
                forward = RESUME_STARTUP_GAP_CHUNKS,
            )
        }

        private fun enqueueSeekBurst(centerChunk: Int, backward: Int, forward: Int) {
            val maxChunk = ((contentLength - 1L) / chunkSize).toInt().coerceAtLeast(0)
            // A center past the end is pulled back to the last chunk. Chunks at the same distance
            // on either side get the same priority, -500 minus the distance.
            val center = centerChunk.coerceAtMost(maxChunk)
            val maxOffset = max(backward, forward)
            for (offset in 0..maxOffset) {
                if (offset <= backward) {
                    val indexBack = center - offset
                    if (indexBack >= 0) {
                        offerTask(indexBack, -500 - offset)
                    }
                }
                if (offset <= forward) {
                    val indexForward = center + offset
                    if (indexForward <= maxChunk) {
                        offerTask(indexForward, -500 - offset)
                    }
                }
            }
        }

        private fun clampByte(value: Long): Long =
            if (contentLength <= 0) max(0L, value) else value.coerceIn(0L, contentLength - 1L)

        /**
         * The width is limited to maxChunkCount bytes from the start: start 100, end 10000, total
         * 5000, limit 1000 gives 100..1099. An end before the start is raised to the start.
         */
        private fun clampRangeWindow(start: Long, end: Long, total: Long, maxChunkCount: Int): Pair<Long, Long> {
            val clampedStart = max(0L, start)
            var clampedEnd = min(end, total - 1L)
            if (clampedEnd < clampedStart) clampedEnd = clampedStart
            val maxEnd = clampedStart + maxChunkCount.toLong() - 1L
            if (clampedEnd - clampedStart + 1L > maxChunkCount) {
                clampedEnd = maxEnd
            }
            return Pair(clampedStart, clampedEnd.coerceAtMost(total - 1L))
        }

        private fun bootstrapHeadMp4BeforeWarmUp() {
            if (contentLength < 8192L) return
            val headEnd = min(
                1_048_576L,
                contentLength,
            ) - 1L
            val headEndWait = warmUpBlockingEnd(headEnd)
            // When chunk 0 is already cached the head wait is skipped; a timeout after 3 s is
            // logged and warm-up goes on with whatever arrived.
            if (!chunkReady.getOrDefault(0, false)) {
                enqueueRangeForBytes(0L, headEndWait, -1200)
                try {
                    waitForRange(0L, headEndWait, 3_000L)
                } catch (e: Exception) {
                    Log.w("VideoStreamProxy", "bootstrapHead partial session=$sessionId (${e.message})")
                }
            }
            sniffCachedContentType()?.let { detectedContentType = it }
            initMp4Parser()
        }

        private fun contiguousBufferedEndFromAnchor(): Long {
            if (contentLength <= 0L) return 0L
            val prefix = synchronized(playbackAnchorLock) {
                if (lastPlaybackByte > 0L) lastPlaybackByte else 0L
            }
            // With no playback position yet, the answer is the length of the ready prefix from
            // byte 0.
            if (prefix <= 0L) {
                return min(downloadedPrefixLength(), contentLength)
            }
            val anchorChunk = (prefix / chunkSize).toInt()
            // If the anchor's own chunk is not ready, nothing is buffered past the anchor and the
            // anchor itself is returned.
            if (!chunkReady.getOrDefault(anchorChunk, false)) {
                return prefix
            }
            val contiguous = contiguousReadyEnd(prefix, contentLength - 1L)
            return if (contiguous >= prefix) contiguous else prefix
        }

        // Last byte of the run of ready chunks starting at start, capped at preferredEnd; -1 if none.
        private fun contiguousReadyEnd(start: Long, preferredEnd: Long): Long {
            if (preferredEnd < start) return -1L
            var index = (start / chunkSize).toInt()
            val lastIndex = (preferredEnd / chunkSize).toInt()
            var readyEnd = start
            if (index <= lastIndex) {
                while (chunkReady.getOrDefault(index, false)) {
                    // Capped at the last file byte because the final chunk can be shorter than
                    // chunkSize.
                    readyEnd = min((index + 1).toLong() * chunkSize - 1L, min(preferredEnd, contentLength - 1L))
                    if (index == lastIndex) break
                    index++
                }
            }
            return if (readyEnd >= start) readyEnd else -1L
        }

        private fun enqueueTailMoovBackground() {
            if (contentLength < 8192L) return
            // The last 4 MiB, or the whole file if smaller, is queued at priority 8, unlike the
            // negative priorities used for head and seek requests.
            val tailLen = min(4_194_304L, contentLength)
            val tailStart = max(0L, contentLength - tailLen)
            val tailEnd = contentLength - 1L
            Log.i("VideoStreamProxy", "warmUp tail background session=$sessionId range=$tailStart-$tailEnd")
            enqueueRangeForBytes(tailStart, tailEnd, 8)
        }

        private fun currentPlaybackAnchor(): Long =
            synchronized(playbackAnchorLock) { lastPlaybackByte }

        private fun downloadedPrefixLength(): Long {
            var idx = 0
            while (chunkReady.getOrDefault(idx, false)) {
                idx++
            }
            // Counts ready chunks from 0 up to the first gap; capped because the last chunk may be
            // short. With 1 MiB chunks, chunks 0-2 ready and a 2.5 MiB file, this gives 2.5 MiB.
            return min(idx.toLong() * chunkSize, contentLength)
        }

        @Throws(IOException::class, InterruptedException::class)
        private fun downloadChunk(index: Int) {
            val chunkStart = index.toLong() * chunkSize
            val chunkEnd = min(chunkStart + chunkSize - 1L, contentLength - 1L)
            var attempt = 0
            // At most 5 attempts; an upstream slot is taken per attempt and always released in
            // finally.
            while (attempt < 5) {
                acquireUpstreamSlot()
                val req = Request.Builder()
                    .url(originUrl)
                    .header("Range", "bytes=$chunkStart-$chunkEnd")
                    .apply {
                        // header() replaces a header with the same name, so these upstream headers
                        // override any earlier value with that name, Range included.
                        upstreamHeaders.forEach { (k, v) -> header(k, v) }
                    }
                    .build()
                val call = VideoStreamProxyEngine.getHttpClient().newCall(req)
                ongoingCalls[index] = call
                try {
                    call.execute().use { resp ->
                        if (resp.code == 503 || resp.code == 429) {
                            // The status code goes into the message because the catch block
                            // detects throttling by matching that text.
                            throw IllegalStateException("upstream throttled (status ${resp.code})")
                        }
                        if (!resp.isSuccessful && resp.code != 206) {
                            throw IllegalStateException("GET chunk failed: ${resp.code}")
                        }
                        val body = resp.body ?: throw IllegalStateException("empty body")
                        var written = chunkStart
                        val buf = ByteArray(SMALL_WRITE_BUFFER)
                        var totalWritten = 0
                        body.byteStream().use { input ->
                            while (!isShutdownRequested.get()) {
                                val r = input.read(buf)
                                if (r < 0) break
                                if (r > 0) {
                                    // raf is shared by every download and reader thread, so seek
                                    // and write must happen together under its lock.
                                    synchronized(raf) {
                                        raf.seek(written)
                                        raf.write(buf, 0, r)
                                    }
                                    written += r.toLong()
                                    totalWritten += r
                                }
                            }
                        }
                        recordBytesDownloaded(totalWritten)
                        return
                    }
                } catch (e: Exception) {
                    ongoingCalls.remove(index)
                    // Throttled requests back off progressively; cancelled transfers are not retried.
                    val throttled = (e is IllegalStateException && (e.message?.contains("503") == true || e.message?.contains("429") == true))
                    val canceled = (e is IOException && (e.message?.contains("Canceled", ignoreCase = true) == true || e.message?.contains("stream was reset: CANCEL", ignoreCase = true) == true))
                    // Throttled attempts sleep 250, 500, 750 then 1000 ms; other errors sleep 200
                    // ms. A retry rewrites the chunk from chunkStart over any bytes a failed
                    // attempt left.
                    if (throttled && attempt < 4) {
                        attempt++
                        Thread.sleep(250L * attempt)
                    } else if (!canceled && attempt < 4) {
                        attempt++
                        Thread.sleep(200L)
                    } else {
                        throw e
                    }
                } finally {
                    ongoingCalls.remove(index)
                    releaseUpstreamSlot()
                }
            }
        }
    }
}
