package com.dravovo.myunvd.videoproxy

import android.os.SystemClock
import android.util.Log
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Call
import okhttp3.Request

object VideoStreamProxyEngine {
    private const val TAG = "VideoStreamProxy"

    class ProxySession(
        private val sessionId: String,
        private val originUrl: String,
        private val isStoreFullDownload: Boolean = false,
        private val concurrentWorkers: Int = 4,
        private val chunkSize: Int,
        /** Player start time on first attach. */
        private val initialPlaybackSec: Double = 0.0,
        private val raf: RandomAccessFile,
    ) {
        private val backgroundDownloadVersion = AtomicInteger()

        @Volatile
        private var contentLength: Long = 0L

        @Volatile
        private var detectedContentType: String? = null

        private val chunkReady = ConcurrentHashMap<Int, Boolean>()
        private val downloadQueue = PriorityBlockingQueue<ChunkTask>()
        /**
         * Chunk index to the priority it is queued with.
         */
        private val pendingTasks = ConcurrentHashMap<Int, Int>()
        /**
         * Chunk index to the priority it is downloading with.
         */
        private val activeDownloads = ConcurrentHashMap<Int, Int>()
        private val ongoingCalls = ConcurrentHashMap<Int, Call>()

        @Volatile
        private var fastStartMp4 = false

        @Volatile
        private var mdatStartByte = 0L

        // Playback tracking for locality preservation
        private val playbackAnchorLock = Any()

        @Volatile
        private var lastPlaybackByte: Long = 0L

        private var mp4Parser: Mp4Parser? = null

        private var warmUpPhaseTs: Long = 0L

        @Volatile
        private var startupTimingT0: Long = 0L

        /**
         * Clamped to 1..12: 0 workers gives 1 and 20 gives 12.
         */
        private val maxUpstreamInFlight: Int
            get() = minOf(12, maxOf(1, concurrentWorkers))

        private fun fastStartMoovServeEnd(requestedEnd: Long): Long {
            // Serving is capped at the byte before mdat, or at contentLength - 1 when mdat is
            // unknown. For example, mdatStart 1000 with a requested end of 5000 serves up to 999.
            if (mdatStartByte <= 0L) return requestedEnd.coerceAtMost(contentLength - 1)
            return (mdatStartByte - 1).coerceAtMost(contentLength - 1).let {
                requestedEnd.coerceAtMost(it)
            }
        }

        private fun parseContentRangeTotal(contentRange: String?): Long? {
            if (contentRange == null || "/" !in contentRange) return null
            val tail = contentRange.substringAfter("/")
            return tail.toLongOrNull()
        }

        private fun fetchInitialWindowParallel(
            headerSet: Map<String, String>,
            rangeStart: Long,
            rangeEnd: Long,
            parts: Int,
        ): Long {
            // A parts value below 1 is treated as 1.
            val n = maxOf(1, parts)
            val span = rangeEnd - rangeStart + 1
            // Ceiling division, so every byte lands in exactly one subrange. For example, span 10
            // with 4 parts gives chunkSpan 3 and subranges 0-2, 3-5, 6-8 and 9-9, which is four
            // threads with a shorter last one.
            val chunkSpan = ((span + n - 1) / n).toLong()
            val subranges = buildList {
                var s = rangeStart
                while (s <= rangeEnd) {
                    val e = minOf(s + chunkSpan - 1, rangeEnd)
                    add(s to e)
                    s = e + 1
                }
            }
            val totalHolder = AtomicLong(-1L)
            val errors = ConcurrentLinkedQueue<Exception>()
            val latch = CountDownLatch(subranges.size)
            subranges.forEach { (a, b) ->
                Thread(
                    {
                        try {
                            fetchUpstreamRangeIntoCache(a, b, headerSet, totalHolder)
                        } catch (e: Exception) {
                            errors.add(e)
                        } finally {
                            latch.countDown()
                        }
                    },
                    "VideoStreamProxy-bootstrap-$sessionId-$a",
                ).apply {
                    // Daemon threads do not keep the process alive.
                    isDaemon = true
                    start()
                }
            }
            // On timeout the daemon threads keep running and may still write into the file after
            // this throws.
            if (!latch.await(8000, TimeUnit.MILLISECONDS)) {
                throw IllegalStateException("bootstrap parallel timeout session=$sessionId")
            }
            val len = totalHolder.get()
            // A total under 8192 is treated as missing. The first recorded subrange error is
            // rethrown in preference to the generic one.
            if (len < 8192) {
                throw errors.poll()
                    ?: IllegalStateException("bootstrap missing content length session=$sessionId")
            }
            return len
        }

        private fun fetchUpstreamRangeIntoCache(
            start: Long,
            end: Long,
            headerSet: Map<String, String>,
            totalHolder: AtomicLong,
        ) {
            val builder = Request.Builder()
                .url(originUrl)
                .header("Range", "bytes=$start-$end")
            for ((key, value) in headerSet) {
                builder.header(key, value)
            }
            val request = builder.build()
            VideoStreamProxyEngine.getHttpClient().newCall(request).execute().use { response ->
                if (!response.isSuccessful && response.code != 206) {
                    throw IllegalStateException("bootstrap range $start-$end failed: ${response.code}")
                }
                // A plain 200 carries the full length in Content-Length instead of Content-Range.
                val total = parseContentRangeTotal(response.header("Content-Range"))
                    ?: if (response.code == 200) response.header("Content-Length")?.toLongOrNull() else null
                if (total != null && total >= 8192L) {
                    // Only the first subrange that reports a usable total sets it; later totals
                    // are ignored.
                    totalHolder.compareAndSet(-1L, total)
                }
                val body = response.body ?: throw IllegalStateException("bootstrap empty body")
                var written = 0
                body.byteStream().use { stream ->
                    val buffer = ByteArray(32768)
                    var position = start
                    while (true) {
                        val read = stream.read(buffer)
                        if (read < 0) break
                        if (read > 0) {
                            // Seek and write must happen as one step, because all bootstrap
                            // threads share this file pointer.
                            synchronized(raf) {
                                raf.seek(position)
                                raf.write(buffer, 0, read)
                                position += read.toLong()
                                written += read
                            }
                        }
                    }
                }
                // An empty body is an error even after a successful status.
                if (written <= 0) {
                    throw IllegalStateException("bootstrap range $start-$end wrote 0 bytes")
                }
                // Sniffing runs only for the subrange that starts at byte 0 and reads back at most
                // 16 bytes.
                if (start == 0L) {
                    synchronized(raf) {
                        val head = ByteArray(minOf(16, written))
                        raf.seek(0L)
                        val read = raf.read(head)
                        if (read > 0) {
                            if (sniffContentType(head.copyOf(read)) == null) {
                                Log.w(TAG, "bootstrap unrecognized format: $sessionId")
                            }
                        }
                    }
                }
                recordBytesDownloaded(written)
            }
        }

        /**
         * Start times of 0.1 s or less count as a fresh start.
         */
        private fun isResumeSession(): Boolean = initialPlaybackSec > 0.1

        private fun linearByteOffset(timeSec: Double, durationSec: Double): Long {
            val length = contentLength
            if (length <= 0L) return 0L
            // Times past the duration hint map to the last byte, and negative times map to byte 0.
            val ratio = (timeSec / safeDurationHintSec(durationSec)).coerceIn(0.0, 1.0)
            return clampByte(timeRatioToByteOffset(ratio, length, detectedContentType ?: responseContentType()))
        }

        private fun logStartupTiming(phase: String, extra: String = "") {
            val t0 = startupTimingT0
            // Timing logs stay silent until startupTimingT0 is set.
            if (t0 <= 0L) return
            val elapsed = SystemClock.elapsedRealtime() - t0
            val suffix = if (extra.isEmpty()) "" else " $extra"
            Log.i(TAG, "[StartupTiming] proxy.$phase session=$sessionId elapsedMs=$elapsed$suffix")
        }

        private fun markWarmUpPhase(phase: String, extra: String = "") {
            val now = SystemClock.elapsedRealtime()
            // The first phase reports a delta of 0.
            val delta = if (warmUpPhaseTs > 0L) now - warmUpPhaseTs else 0L
            warmUpPhaseTs = now
            logStartupTiming(
                "warmUp.$phase",
                "deltaMs=$delta${if (extra.isEmpty()) "" else " $extra"}",
            )
        }

        private fun markChunksReadyForByteRange(start: Long, end: Long) {
            if (contentLength <= 0) return
            val safeEnd = end.coerceAtMost(contentLength - 1)
            val safeStart = start.coerceAtLeast(0L)
            for (i in (safeStart / chunkSize).toInt()..(safeEnd / chunkSize).toInt()) {
                val cs = i.toLong() * chunkSize
                val ce = minOf(cs + chunkSize - 1, contentLength - 1)
                // Only chunks that lie wholly inside the range are marked. With chunkSize 100 and
                // range 150-399, chunk 1 (100-199) stays unready while chunks 2 and 3 are marked.
                // The last chunk's end is clamped to contentLength - 1, so a short tail chunk can
                // still count.
                if (cs >= start && ce <= safeEnd) chunkReady[i] = true
            }
        }

        private fun isMetadataHeadProbe(start: Long): Boolean {
            // The first 2 MiB count as a head probe.
            return start < (2 * 1024 * 1024)
        }

        private fun isMetadataTailRange(start: Long, end: Long): Boolean {
            val length = contentLength
            // Only start is checked: anything in the last 16 MiB counts as tail metadata.
            return length > 0 && start >= length - 16 * 1024 * 1024
        }

        private fun expandNearEofOpenRange(
            window: Pair<Long, Long>,
            total: Long,
            maxSpan: Int,
        ): Pair<Long, Long> {
            val span = window.second - window.first + 1
            // Expansion happens only when the window is smaller than min(4096, maxSpan). The new
            // window ends at total - 1 and covers up to the last maxSpan bytes.
            if (total <= 1 || span >= minOf(4096, maxSpan)) return window
            val newStart = (total - minOf(maxSpan.toLong(), total)).coerceAtLeast(0L)
            return clampRangeWindow(newStart, total - 1, total, maxSpan)
        }

        private fun initMp4Parser() {
            // Files under 8192 bytes are never parsed.
            if (contentLength < 8192) return
            synchronized(raf) {
                val head = downloadedPrefixLength()
                // For fast-start files only the bytes before mdat are read. Either way the read
                // never goes past the downloaded prefix.
                val probeLen = if (fastStartMp4 && mdatStartByte > 0) {
                    minOf(mdatStartByte, contentLength, head).toInt()
                } else {
                    minOf(8 * 1024 * 1024L, contentLength, head).toInt()
                }
                if (probeLen > 8) {
                    val headBuf = ByteArray(probeLen)
                    raf.seek(0)
                    val hr = raf.read(headBuf)
                    if (findAndParseMoov(headBuf, hr)) {
                        return
                    }
                }

                val tailLen = minOf(4 * 1024 * 1024L, contentLength).toInt()
                val tailStart = (contentLength - tailLen).coerceAtLeast(0L)
                raf.seek(tailStart)
                val tailBuf = ByteArray(tailLen)
                val tailRead = raf.read(tailBuf)
                if (tailRead > 8) {
                    if (findAndParseMoov(tailBuf, tailRead)) {
                        return
                    }
                    if (tryParseMoovFromFileTail(tailStart, tailBuf, tailRead)) {
                        return
                    }
                }

                // This fallback runs only when head and tail searches set no parser.
                if (mp4Parser == null && tryInitMp4ParserFromFastStartMoov()) {
                    return
                }

                Log.w(
                    TAG,
                    "initMp4Parser failed session=$sessionId headAvail=$head probeLen=$probeLen " +
                        "mdatStart=$mdatStartByte fastStart=$fastStartMp4",
                )
            }
        }

        private fun notePlaybackRequest(start: Long, end: Long) {
            // Tail metadata reads do not move the playback anchor.
            if (isMetadataTailRange(start, end)) return
            updatePlaybackAnchor(start)
            val anchor = currentPlaybackAnchor()
            // An anchor of 0 means none was recorded, so the request start is used instead.
            sustainNearbyDownload(if (anchor > 0) anchor else start)
        }

        private fun isMoovHeadReady(): Boolean {
            // Files that are not fast-start, or whose mdat start is unknown, never block on the
            // moov head.
            if (!fastStartMp4 || mdatStartByte <= 0) return true
            return isRangeChunksReady(0, mdatStartByte - 1)
        }

        private fun isActiveMidPlayback(): Boolean {
            val anchor = currentPlaybackAnchor()
            // Mid playback means the anchor is past the first 8 MiB and at least 64 MiB before the
            // end.
            return contentLength > 0 &&
                anchor > 8 * 1024 * 1024L &&
                anchor < contentLength - 64 * 1024 * 1024L
        }

        private fun isRangeChunksReady(start: Long, end: Long): Boolean {
            if (end < start || contentLength <= 0) return false
            val safeEnd = end.coerceAtMost(contentLength - 1)
            val fromChunk = (start / chunkSize).toInt()
            val toChunk = (safeEnd / chunkSize).toInt()
            // Reached when start lies past the clamped end; nothing is left to wait for.
            if (fromChunk > toChunk) return true
            for (i in fromChunk..toChunk) {
                if (!chunkReady.getOrDefault(i, false)) return false
            }
            return true
        }

        private fun findAndParseMoov(buf: ByteArray, len: Int): Boolean {
            var offset = 0L
            while (offset + 8 <= len) {
                val boxSize = readBoxSize(buf, offset.toInt(), len)
                if (boxSize <= 0) break
                val type = String(buf, offset.toInt() + 4, 4)
                if (type == "moov") {
                    val moovEnd = offset + boxSize
                    // moov must fit wholly in the buffer. Otherwise skip becomes the remaining
                    // length and the scan ends.
                    if (moovEnd <= len) {
                        // Only the moov bytes are copied, so the parser does not hold the whole
                        // probe buffer.
                        mp4Parser = Mp4Parser(buf.copyOfRange(offset.toInt(), moovEnd.coerceAtMost(len.toLong()).toInt()))
                        Log.i(TAG, "Mp4Parser initialized with moov at offset $offset size=$boxSize session=$sessionId")
                        return true
                    }
                }
                val skip = minOf(boxSize, len - offset)
                if (skip <= 0) break
                offset += skip
            }
            return false
        }

        private fun padRangeEndForDemuxer(end: Long, total: Long): Long {
            // Four chunks of lookahead, clamped to the last byte. With chunkSize 1 MiB and end 10
            // MiB, the result is 14 MiB unless total is smaller.
            return minOf(chunkSize.toLong() * 4 + end, total - 1)
        }

        /** Walks the top-level boxes and reports whether moov comes before mdat and where media data starts. */
        private fun parseMp4Layout(buf: ByteArray, read: Int): Mp4Layout {
            var offset = 0L
            var moovEnd = -1L
            var moovFound = false
            val limit = read.toLong()
            do {
                if (offset + 8 > limit) break
                val boxSize = readBoxSize(buf, offset.toInt(), read)
                if (boxSize <= 0L) break
                // Boxes declaring fewer than 8 bytes still advance 8 so the walk always moves
                // forward. Larger boxes are capped at the bytes left in the buffer.
                val step = if (boxSize < 8L) 8L else minOf(boxSize, limit - offset)
                val type = String(buf, offset.toInt() + 4, 4)
                if (type == "moov") {
                    if (moovEnd < 0L) moovEnd = offset + step
                    moovFound = true
                } else if (type == "mdat") {
                    // At the first mdat, moovFound tells whether moov came first. Media start is
                    // the end of that earlier moov, or else the mdat offset itself.
                    return Mp4Layout(moovFound, if (moovEnd >= 0L) moovEnd else offset)
                }
                offset += step
            } while (offset <= limit)
            if (moovFound && moovEnd > 0L) {
                return Mp4Layout(true, moovEnd)
            }
            return Mp4Layout(false, -1L)
        }

        private fun parseRange(range: String?, total: Long): Pair<Long, Long> {
            if (range == null || !range.startsWith("bytes=")) {
                // A missing or non-bytes Range header serves the first 7 MiB.
                return clampRangeWindow(0L, minOf(total - 1, 7 * 1024 * 1024 - 1L), total, 7 * 1024 * 1024)
            }
            val parts = range.removePrefix("bytes=").split("-", limit = 2)
            var maxSpan = 64 * 1024 * 1024
            // Suffix form "bytes=-N": serve the last N bytes.
            if (parts[0].isEmpty() && parts.size > 1 && parts[1].isNotEmpty()) {
                val suffixLength = parts[1].toLongOrNull() ?: 0L
                val suffixStart = maxOf(0L, total - suffixLength)
                return clampRangeWindow(suffixStart, 64 * 1024 * 1024 + suffixStart - 1, total, 64 * 1024 * 1024)
            }
            var start = parts[0].toLongOrNull() ?: 0L
            // A start at or past the end is pulled back to the last byte.
            if (start >= total) {
                start = maxOf(0L, total - 1)
            }
            val openEnded = !(parts.size > 1 && parts[1].isNotEmpty())
            val contentType = detectedContentType ?: responseContentType()
            // Open-ended requests from byte 0 get 7 MiB. Other requests get 8 MiB unless the type
            // is matroska or webm, start is past 0 and the range is outside the tail metadata
            // area; those keep 64 MiB.
            if (start == 0L && openEnded) {
                maxSpan = 7 * 1024 * 1024
            } else if ((!contentType.contains("matroska") && !contentType.contains("webm")) ||
                start <= 0L || isMetadataTailRange(start, total - 1)
            ) {
                maxSpan = 8 * 1024 * 1024
            }
            val end = if (parts.size > 1 && parts[1].isNotEmpty()) {
                // An end that fails to parse becomes the last byte.
                parts[1].toLongOrNull() ?: (total - 1)
            } else {
                minOf(maxSpan + start - 1, total - 1)
            }
            val window = clampRangeWindow(start, end, total, maxSpan)
            return if (openEnded) expandNearEofOpenRange(window, total, maxSpan) else window
        }

        private fun performFastSeek(startByte: Long, endByte: Long, timeoutMs: Long, forceClear: Boolean = true): Boolean {
            if (contentLength <= 0) return false
            
            // Swapped bounds are normalised before the chunk math.
            val targetStart = clampByte(minOf(startByte, endByte))
            val targetEnd = clampByte(maxOf(startByte, endByte))
            // firstChunk is clamped so a target at the last byte still maps to an existing chunk.
            val lastChunk = maxOf(0, ((contentLength - 1) / chunkSize).toInt())
            val firstChunk = (targetStart / chunkSize).toInt().coerceAtMost(lastChunk)
    
            // Version is bumped before the queue is cleared. Calls are snapshotted and removed
            // from the map before cancel, so only calls present at this moment are cancelled.
            if (forceClear) {
                backgroundDownloadVersion.incrementAndGet()
                downloadQueue.clear()
                pendingTasks.clear()
                val calls = ongoingCalls.values.toList()
                ongoingCalls.clear()
                Log.i(TAG, "performFastSeek: clearing ${calls.size} ongoing calls and queue, firstChunk=$firstChunk")
                calls.forEach { try { it.cancel() } catch (_: Exception) {} }
            }
            
            synchronized(playbackAnchorLock) {
                lastPlaybackByte = targetStart
            }
            
            // First chunk near anchor — blocking
            val anchorEnd = minOf(contentLength - 1, targetStart + 2 * 1024 * 1024)
            enqueueRangeForBytes(targetStart, anchorEnd, -2000)
            try {
                val anchorWait = System.currentTimeMillis() + timeoutMs
                // The seek waits on the anchor chunk up to timeoutMs, then gives the next chunk at
                // most 1 s. A failure of either wait is only logged and the seek still returns
                // true.
                waitForChunkIndex(firstChunk, anchorWait, -2000)
                val nextAnchor = firstChunk + 1
                // The follow-up chunk is waited on only if it exists.
                if (nextAnchor.toLong() * chunkSize < contentLength) {
                    try {
                        waitForChunkIndex(nextAnchor, System.currentTimeMillis() + 1000L, -1500)
                    } catch (_: Exception) { /* non-fatal */ }
                }
                Log.i(TAG, "performFastSeek anchor ready session=$sessionId chunk=$firstChunk")
            } catch (e: Exception) {
                Log.w(TAG, "performFastSeek wait failed session=$sessionId", e)
            }

            if (targetEnd > anchorEnd) {
                enqueueRangeForBytes(anchorEnd + 1, targetEnd, -1200)
            }
            
            // Start sequential sustainment
            sustainNearbyDownload(targetStart)
            return true
        }

        private fun playbackAnchorByte(fallbackCenter: Long): Long {
            synchronized(playbackAnchorLock) {
                // Byte 0 counts as unset and yields the fallback.
                return if (lastPlaybackByte > 0L) lastPlaybackByte else fallbackCenter
            }
        }

        private fun offerTask(idx: Int, priority: Int) {
            if (chunkReady.getOrDefault(idx, false)) return
            val active = activeDownloads[idx]
            // A lower number means more urgent here. A chunk is re-offered only when the new
            // priority is strictly below the one already downloading or queued. The older queue
            // entry is not removed; pendingTasks keeps the latest priority.
            if (active != null && priority >= active) return
            val queued = pendingTasks[idx]
            if (queued != null && priority >= queued) return
            pendingTasks[idx] = priority
            downloadQueue.offer(ChunkTask(idx, priority))
        }
    }

}
