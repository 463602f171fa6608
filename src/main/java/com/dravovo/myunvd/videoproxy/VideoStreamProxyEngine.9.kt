package com.dravovo.myunvd.videoproxy

import android.util.Log
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.Pair
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class VideoStreamProxyEngine {

    // Per-session proxy: serves HTTP range requests, prefetches and seeks media bytes,
    // warms playback up, and shuts down. Its companion merges chunk indices into byte ranges.
    class ProxySession(
        private val sessionId: String,
        @Volatile private var contentLength: Long,
        private val chunkSize: Int,
        private val initialPlaybackSec: Double,
        private val executor: ExecutorService,
        private val cacheFile: File,
        private val raf: RandomAccessFile,
    ) {

        @Volatile
        private var initialized: Boolean = false
        private val playbackAnchorLock = Any()
        @Volatile
        private var lastPlaybackByte: Long = 0L
        private var lastSeekTime = 0L
        private var lastSeekPos = 0.0

        @Volatile
        private var detectedContentType: String? = null
        private val downloadQueue = PriorityBlockingQueue<ChunkTask>()

        private val isShutdownRequested = AtomicBoolean(false)
        private val pendingTasks = ConcurrentHashMap<Int, Int>()
        @Volatile
        private var layoutProbed = false
        @Volatile
        private var fastStartMp4 = false
        @Volatile
        private var mdatStartByte: Long = 0L
        private var mp4Parser: Mp4Parser? = null
        @Volatile
        var startupTimingT0: Long = 0L
        private var warmUpPhaseTs: Long = 0L

        fun prefetchForPlayback(position01: Double, aheadSec: Double, durationSec: Double) {
            val contentLength = this.contentLength
            // Unlike prepareSeekForPlayback, this does not initialize the session. It returns
            // quietly until another path has done so.
            if (!initialized || contentLength <= 0L || durationSec <= 0.1) return
            val pos = position01.coerceIn(0.0, 1.0)
            val total = contentLength.toDouble()
            val anchorByte = (pos * total).toLong()

            val parser = mp4Parser
            if (parser != null && durationSec > 0.1) {
                val timeSec = pos * durationSec
                val start = resolveByteOffsetForTime(parser, timeSec, durationSec)
                // The parser window always covers at least 4 s of media. The linear window below
                // is queued as well.
                val end = resolveByteOffsetForTime(parser, max(aheadSec, 4.0) + timeSec, durationSec)
                Log.d("VideoStreamProxy", "prefetchForPlayback (Parser): time=$timeSec start=$start end=$end")
                if (end > start) {
                    enqueueRangeForBytes(start, end, -100)
                }
            }
            synchronized(playbackAnchorLock) {
                lastPlaybackByte = anchorByte
            }
            val (rangeStart, rangeEnd) = seekForwardByteRange(
                anchorByte,
                max(chunkSize.toLong() * 32, (aheadSec / durationSec * total).toLong()),
            )
            if (rangeEnd > rangeStart) {
                enqueueRangeForBytes(rangeStart, rangeEnd, 8)
            }
        }

        fun prepareSeekForPlayback(
            position01: Double,
            aheadSec: Double,
            durationSec: Double,
            timeoutSec: Double,
        ): Boolean {
            try {
                ensureInitialized()
            } catch (e: Exception) {
                Log.w("VideoStreamProxy", "prepareSeek init failed session=$sessionId", e)
                return false
            }
            val contentLength = this.contentLength
            if (contentLength <= 0L || durationSec <= 0.1) return false
            val pos = position01.coerceIn(0.0, 1.0)

            val start: Long
            val ceil: Long

            // 使用解析器精确寻址
            val parser = mp4Parser
            if (parser != null) {
                val timeSec = pos * durationSec
                start = resolveByteOffsetForTime(parser, timeSec, durationSec)
                ceil = resolveByteOffsetForTime(parser, timeSec + 4.0, durationSec)
            } else {
                start = sessionTimeRatioToByteOffset(pos)
                val bytesPerSecond = contentLength / safeDurationHintSec(durationSec)
                // At least 48 MiB ahead, capped by effectiveMaxPrefetchBytes. Example: 1.2 GB over
                // 1200 s is 1 MB/s, and 30 s of that is 30 MB, so 48 MiB is used.
                val predicted = max(48 * 1024 * 1024.0, bytesPerSecond * aheadSec)
                val aheadBytes = min(effectiveMaxPrefetchBytes().toDouble(), predicted).toLong()
                ceil = min(contentLength - 1L, start + aheadBytes)
            }
            // The timeout is clamped to 5..30 s. Example: 2.5 s becomes 5000 ms.
            val ms = (timeoutSec * 1000.0).toLong().coerceAtLeast(5000L).coerceAtMost(30_000L)
            return performFastSeek(start, ceil, ms, true)
        }

        fun pumpPlaybackAt(position01: Double, aheadSec: Double, durationSec: Double, lightweight: Boolean = false): Boolean {
            val now = System.currentTimeMillis()
            // A repeat of the same position within 500 ms reports success without doing anything.
            if (abs(position01 - lastSeekPos) < 0.00001 && now - lastSeekTime < 500) return true
            // A lightweight nudge close to the last position within 100 ms only queues the single
            // chunk under that byte, at -2000.
            if (lightweight && abs(position01 - lastSeekPos) < 0.001 && now - lastSeekTime < 100) {
                val offset = sessionTimeRatioToByteOffset(position01)
                offerTask((offset / chunkSize).toInt(), -2000)
                return true
            }

            // The old position is kept so the seek distance can be measured. Seek state is updated
            // even when the checks below then return false.
            val previousSeekPos = lastSeekPos
            lastSeekTime = now
            lastSeekPos = position01
            val contentLength = this.contentLength
            if (!initialized || contentLength <= 0L || durationSec <= 0.1) return false

            val start: Long
            val ceil: Long
            val parser = mp4Parser
            if (parser != null) {
                val timeSec = position01 * durationSec
                start = resolveByteOffsetForTime(parser, timeSec, durationSec)
                val aheadSecondsApplied = if (lightweight) 2.0 else 4.0
                ceil = resolveByteOffsetForTime(parser, timeSec + aheadSecondsApplied, durationSec)
            } else {
                start = sessionTimeRatioToByteOffset(position01)
                // The byte rate is clamped to 256 KiB/s..32 MiB/s, so a bad duration hint cannot
                // make the window tiny or huge.
                val bytesPerSecond = (contentLength.toDouble() / safeDurationHintSec(durationSec)).coerceAtLeast(256.0 * 1024.0).coerceAtMost(32.0 * 1024.0 * 1024.0)
                val aheadMultiplier = if (lightweight) 16.0 else 48.0
                val predicted = max(aheadMultiplier * 1024.0 * 1024.0, bytesPerSecond * aheadSec)
                val aheadBytes = min(effectiveMaxPrefetchBytes().toDouble(), predicted).toLong()
                ceil = min(contentLength - 1L, start + aheadBytes)
            }

            // A move of more than two chunks counts as a large seek. Only a large non-lightweight
            // seek asks performFastSeek to cancel older work.
            val isLargeSeek = abs(start - sessionTimeRatioToByteOffset(previousSeekPos)) > chunkSize * 2
            val cancelOld = !lightweight && isLargeSeek

            Log.i("VideoStreamProxy", "pumpPlaybackAt session=$sessionId pos=$position01 lightweight=$lightweight largeSeek=$isLargeSeek start=$start")
            return performFastSeek(start, ceil, 10000L, cancelOld)
        }

        fun warmUp() {
            warmUpPhaseTs = startupTimingT0
            markWarmUpPhase("start")
            ensureInitialized()
            val type = responseContentType()
            detectedContentType = type
            // Matroska/WebM leave early and skip every MP4 layout step.
            if (type.contains("matroska") || type.contains("webm")) {
                warmUpMatroska(type)
                markWarmUpPhase("done")
                return
            }
            if (isResumeSession() && initialPlaybackSec > 0.5) {
                bootstrapHeadMp4BeforeWarmUp()
            }

            var looksMp4 = type.contains("video/mp4")
            // An existing parser means a moov was already read, so the type is treated as MP4
            // whatever the server reported.
            if (!looksMp4 && mp4Parser != null) {
                detectedContentType = "video/mp4"
                looksMp4 = true
                markWarmUpPhase("sniff-mp4-from-moov", "length=$contentLength")
            }
            if (!looksMp4) {
                markWarmUpPhase("warmUp-generic", "type=$type length=$contentLength")
                executor.execute(WarmUpTask(1, this))
                markWarmUpPhase("done")
                return
            }

            // The layout is probed only once per session.
            if (!layoutProbed) {
                fastStartMp4 = if (isResumeSession()) probeFastStartLayoutForResume() else detectFastStartMp4()
            }
            markWarmUpPhase("bootstrap-done", "fastStart=$fastStartMp4 mdatStart=$mdatStartByte length=$contentLength layoutProbed=$layoutProbed")

            if (fastStartMp4) {
                if (isResumeSession()) {
                    prefetchFastStartMoovHeadBlockingForResume()
                    markWarmUpPhase("prefetch-resume-moov-done", "from=layout-probe")
                } else {
                    prefetchMdatHeadForFastStart()
                    markWarmUpPhase("prefetch-mdat-head-done")
                }
            } else {
                prefetchTailMoovBlocking()
                markWarmUpPhase("prefetch-tail-moov-done")
                if (!isResumeSession()) {
                    prefetchMdatHeadBlocking()
                    markWarmUpPhase("prefetch-mdat-head-blocking-done")
                }
            }
            validateMediaPayload()
            initMp4Parser()

            // A resume past 30 s blocks until the data at the resume point is fetched. Otherwise
            // the remaining warm-up runs on the executor.
            if (isResumeSession() && initialPlaybackSec > 30.0) {
                markWarmUpPhase(
                    "prefetch-resume-playback-start",
                    "sec=$initialPlaybackSec parser=${mp4Parser != null} mdatStart=$mdatStartByte"
                )
                prefetchResumePlaybackBlocking()
                markWarmUpPhase(
                    "prefetch-resume-playback-done",
                    "sec=$initialPlaybackSec anchor=$lastPlaybackByte"
                )
            } else {
                executor.execute(WarmUpTask(2, this))
            }
            markWarmUpPhase("done")
        }

        @Throws(IOException::class)
        fun serve(socket: Socket, requestHeaders: Map<String, String>, headOnly: Boolean): Boolean {
            // After shutdown, every request gets 503 and the connection is closed.
            if (isShutdownRequested.get()) {
                writeHttpResponse(socket, 503, "Service Unavailable", ByteArray(0), keepAlive = false)
                return false
            }
            try {
                ensureInitialized()
                if (contentLength <= 0L) {
                    writeHttpResponse(socket, 502, "Bad Gateway", ByteArray(0), keepAlive = false)
                    return false
                }

                val requestedRange = requestHeaders["range"]
                val clientRequestedRange = requestedRange?.startsWith("bytes=") == true
                var (start, end) = parseRange(requestedRange, contentLength)
                // Only ranges of at most one byte, or ranges of 1 MiB or more, are padded. Smaller
                // explicit ranges are served exactly as asked.
                if (end <= start || (end - start) >= 1024 * 1024) {
                    end = padRangeEndForDemuxer(end, contentLength)
                }

                val want = end - start + 1L
                val mime = responseContentType()

                // HEAD replies carry headers and a length but no body, and always close the
                // connection.
                if (headOnly) {
                    val headers = mutableMapOf("Content-Type" to mime, "Accept-Ranges" to "bytes")
                    if (clientRequestedRange) {
                        headers["Content-Range"] = "bytes $start-$end/$contentLength"
                        writeHttpResponse(socket, 206, "Partial Content", ByteArray(0), headers, want, keepAlive = false)
                    } else {
                        writeHttpResponse(socket, 200, "OK", ByteArray(0), headers, contentLength, keepAlive = false)
                    }
                    return false
                }

                Log.i(
                    "VideoStreamProxy",
                    "GET session=$sessionId range=$start-$end/$contentLength type=$mime",
                )
                notePlaybackRequest(start, end)

                var effectiveEnd = end
                // For a fast-start MP4, a request from byte 0 is cut at
                // fastStartMoovServeEnd(end). Content-Range below reports effectiveEnd, so the
                // client sees which bytes actually came back.
                if (fastStartMp4 && start == 0L && mdatStartByte > 0L) {
                    val moovCap = fastStartMoovServeEnd(end)
                    if (end > moovCap) {
                        effectiveEnd = moovCap
                        Log.i(
                            "VideoStreamProxy",
                            "fast-start moov serve truncated session=$sessionId bytes=$start-$moovCap mdatStart=$mdatStartByte",
                        )
                    }
                }

                // --- 自适应/梯度预载策略 ---
                // 1. 巨型请求拆分 (Large Request Splitting)
                // 如果是单次请求超过 8MB，只服务前 9MB，剩余部分立即提交预载
                val splitThreshold = 8 * 1024 * 1024L
                if (effectiveEnd - start + 1 > splitThreshold) {
                    // The first part reaches up to 1 MiB beyond the 8 MiB threshold. Example:
                    // start 0 and end 20 MiB-1 serve 0..9 MiB-1 now, then prefetch 9 MiB..20
                    // MiB-1, since the 12 MiB window is clamped to end.
                    val firstPartEnd = min(end, start + splitThreshold - 1 + 1024 * 1024L)
                    effectiveEnd = firstPartEnd
                    // 后台预载余下部分，不阻塞当前请求
                    val restStart = firstPartEnd + 1
                    if (restStart <= end) {
                        schedulePrefetchChunks(restStart, min(end, restStart + 12 * 1024 * 1024L - 1))
                    }
                }

                // 2. 播放请求驱动预载
                scheduleChunksForRange(start, effectiveEnd)

                // 3. 常规预取 (Pre-fetch)
                val currentServeMime = responseContentType()
                val activeAnchor = currentPlaybackAnchor()
                val midPlayback = isActiveMidPlayback()

                val isMetadata = isMetadataTailRange(start, effectiveEnd) || (isMetadataHeadProbe(start) && activeAnchor > 16 * 1024 * 1024L)
                // Metadata reads during mid-playback are queued with 8, the same value as the
                // generic forward prefetch. All other reads use -1200.
                val priority = if (isMetadata && midPlayback) 8 else -1200

                // Matroska/WebM prefetch up to 64 MiB, or the whole file if it is smaller. Other
                // types prefetch 8 MiB. Either way the window is clamped to the last byte.
                val nextPrefetchSizeThreshold = if (currentServeMime.contains("matroska") || currentServeMime.contains("webm")) min(64 * 1024 * 1024L, contentLength) else 8 * 1024 * 1024L
                val prefetchEnd = min(contentLength - 1L, start + nextPrefetchSizeThreshold)
                enqueueRangeForBytes(start, prefetchEnd, priority)

                if (!fastStartMp4) {
                    if (isMetadataTailRange(start, effectiveEnd)) {
                        enqueueRangeForBytes(start, effectiveEnd, if (midPlayback) 8 else -1200)
                    } else if (start == 0L) {
                        if (currentServeMime.contains("matroska") || currentServeMime.contains("webm")) {
                            if (!midPlayback) {
                                val tailFetchSize = min(8 * 1024 * 1024L, contentLength)
                                // For a file smaller than 8 MiB, tailStart is 0, so the whole file
                                // is queued.
                                val tailStart = max(0L, contentLength - tailFetchSize)
                                if (tailStart < contentLength) {
                                    enqueueRangeForBytes(tailStart, contentLength - 1L, -1200)
                                }
                            }
                        } else {
                            enqueueTailMoovBackground()
                        }
                    }
                }

                val anchorForSustain = activeAnchor.takeIf { it > 0L } ?: start
                sustainNearbyDownload(anchorForSustain)

                val timeoutMs = computeWaitTimeoutMs(start, effectiveEnd)
                streamHttp206BodyToSocket(
                    socket,
                    start,
                    effectiveEnd,
                    mapOf(
                        "Content-Type" to mime,
                        "Accept-Ranges" to "bytes",
                        "Content-Range" to "bytes $start-$effectiveEnd/$contentLength",
                    ),
                    true,
                    timeoutMs,
                )
                Log.i(
                    "VideoStreamProxy",
                    "served session=$sessionId bytes=${effectiveEnd - start + 1} streamed=true cap=${want > 8 * 1024 * 1024L} closeAfterMoov=false",
                )
                return true
            } catch (e: Exception) {
                // A client that hung up gets no 500 reply, since the socket is already gone.
                if (e is SocketException && (e.message?.contains("Broken pipe", true) == true || e.message?.contains("Connection reset", true) == true)) {
                    Log.i("VideoStreamProxy", "serve client closed connection (Broken pipe) session=$sessionId")
                    return false
                }
                Log.w("VideoStreamProxy", "serve failed $sessionId", e)
                // The error reply may itself fail on a dead socket, so that failure is swallowed.
                try {
                    writeHttpResponse(socket, 500, "Internal Server Error", ByteArray(0), keepAlive = false)
                } catch (_: Exception) {
                }
                return false
            }
        }

        fun shutdown() {
            // getAndSet makes shutdown run only once. Later calls return at once.
            if (isShutdownRequested.getAndSet(true)) return
            // 1. 精简队列：清空之前积压的大量跳转任务，释出线程
            downloadQueue.clear()
            pendingTasks.clear()
            // 2. 停止引擎线程并等待
            executor.shutdown()
            try {
                // Waits at most 3 s. raf is closed and the cache file deleted afterwards, whether
                // or not every task has finished.
                executor.awaitTermination(3, TimeUnit.SECONDS)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
            // 3. 资源释放
            try { raf.close() } catch (_: Exception) {}
            try { if (cacheFile.exists()) cacheFile.delete() } catch (_: Exception) {}
        }

        companion object {
            private fun flushRun(
                chunkSize: Long,
                contentLength: Long,
                out: MutableList<Pair<Long, Long>>,
                start: Int,
                end: Int,
            ) {
                val runStartByte = start.toLong() * chunkSize
                // Ranges are end-exclusive and clamped to contentLength, so the last chunk may be
                // short. A run lying wholly past the end adds nothing.
                val runEndByteExclusive = min(contentLength, (end + 1).toLong() * chunkSize)
                if (runEndByteExclusive > runStartByte) {
                    out.add(runStartByte to runEndByteExclusive)
                }
            }

            /**
             * Indices must be ascending. Only an index equal to the previous one plus one extends
             * a run, so a duplicate or out-of-order index starts a new range that can overlap the
             * earlier one. Example: [0,1,2,5] with chunkSize 1024 and contentLength 5500 gives
             * [0,3072) and [5120,5500). Empty input gives an empty list.
             */
            fun mergeChunkIndicesToByteRanges(
                indices: List<Int>,
                chunkSize: Int,
                contentLength: Long,
            ): List<Pair<Long, Long>> {
                if (indices.isEmpty()) return emptyList()

                val ranges = mutableListOf<Pair<Long, Long>>()
                var runStart = indices[0]
                var runEnd = indices[0]

                for (idx in indices.drop(1)) {
                    if (idx == runEnd + 1) {
                        runEnd = idx
                    } else {
                        flushRun(chunkSize.toLong(), contentLength, ranges, runStart, runEnd)
                        runStart = idx
                        runEnd = idx
                    }
                }

                flushRun(chunkSize.toLong(), contentLength, ranges, runStart, runEnd)
                return ranges
            }
        }

        data class Mp4Layout(
            val moovBeforeMdat: Boolean,
            val mdatStartByte: Long,
        )
    }
}
