package com.dravovo.myunvd.videoproxy

import android.util.Log
import java.io.IOException
import java.io.RandomAccessFile
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class VideoStreamProxyEngine {

    class ProxySession(
        private val sessionId: String,
        private val chunkSize: Int,
        private val initialPlaybackSec: Double,
        private val durationSecHint: Double,
        @Volatile private var contentLength: Long,
        private val chunkReady: ConcurrentHashMap<Int, Boolean>,
        private val executor: ExecutorService,
        private val raf: RandomAccessFile
    ) {
        @Volatile private var detectedContentType: String? = null
        @Volatile private var fastStartMp4: Boolean = false
        @Volatile private var mdatStartByte: Long = 0

        private val isShutdownRequested = AtomicBoolean(false)
        private val fullDownloadStarted = AtomicBoolean(false)
        private val backgroundDownloadVersion = AtomicInteger(0)
        @Volatile private var lastPlaybackByte: Long = 0
        private val playbackAnchorLock = Any()
        private var mp4Parser: Mp4Parser? = null

        /**
         * MP4 ratios are spread over the bytes from mdat start to the end. For cl 100_000_000,
         * mdatStartByte 2_000_000 and ratio 0.5, this gives 2_000_000 + 49_000_000 = 51_000_000.
         * Matroska and WebM use the shared time mapping instead.
         */
        private fun sessionTimeRatioToByteOffset(ratio: Double): Long {
            val cl = contentLength
            if (cl <= 0L) return 0L
            val ct = detectedContentType ?: responseContentType()
            if (ct.contains("matroska") || ct.contains("webm")) {
                return clampByte(timeRatioToByteOffset(ratio, cl, ct))
            }
            val r = ratio.coerceIn(0.0, 1.0)
            val start = when {
                fastStartMp4 && mdatStartByte > 0 -> mdatStartByte
                mdatStartByte > 0 -> mdatStartByte
                else -> 0L
            }
            // When mdat start is at or past the length, fall back to mapping over the whole file.
            if (cl <= start) return clampByte((r * cl).toLong())
            if (r <= 0.0) return start
            return clampByte(start + (r * (cl - start)).toLong())
        }

        private fun shouldIncludeInPlaybackBufferStats(start: Long, end: Long): Boolean {
            if (isMetadataTailRange(start, end)) return false
            // In fast-start files the first 5_000_000 bytes are left out of the stats.
            if (fastStartMp4 && end <= 5_000_000L) return false
            if (isResumeSession()) {
                val anchor = lastPlaybackByte
                // Resume sessions drop ranges ending over four chunks before the anchor's chunk
                // start. With chunkSize 1_048_576 and anchor 10_500_000, the chunk start is
                // 10_485_760 and the cutoff is 6_291_456.
                if (anchor > 0 && end < (anchor / chunkSize * chunkSize) - chunkSize.toLong() * 4) return false
            }
            return true
        }

        private fun shouldIncludeInUiBufferStats(start: Long, end: Long): Boolean {
            if (isMetadataTailRange(start, end)) return false
            if (fastStartMp4 && end <= 5_000_000L) return false
            return true
        }

        /**
         * Locks raf because seek and read share the file pointer. Only the first 16 bytes are
         * sniffed.
         */
        private fun sniffCachedContentType(): String? = synchronized(raf) {
            if (contentLength <= 0L) return@synchronized null
            val probe = ByteArray(16)
            raf.seek(0)
            val n = raf.read(probe)
            if (n <= 0) return@synchronized null
            sniffContentType(probe.copyOf(n))
        }

        private fun startFullDownload(fromByte: Long) {
            // One-shot. The flag stays set even when the checks below return early, so later calls
            // never retry.
            if (fullDownloadStarted.getAndSet(true)) return
            val cl = contentLength
            val anchor = currentPlaybackAnchor()
            // The download never starts behind the current playback anchor.
            val effectiveStart = if (anchor > 0) fromByte.coerceAtLeast(anchor) else fromByte
            if (cl <= 0L || effectiveStart >= cl) return
            // Bumping the version makes the queuing loop of any older full download stop at its
            // next check.
            val fullDownloadVersion = backgroundDownloadVersion.incrementAndGet()
            executor.execute {
                Log.i("VideoStreamProxy", "Starting multi-range background full download (v$fullDownloadVersion) from $effectiveStart for session=$sessionId")
                val startIdx = (effectiveStart / chunkSize).toInt()
                val endIdx = ((cl - 1) / chunkSize).toInt()
                val total = endIdx - startIdx + 1
                if (total <= 0) return@execute
                
                // The first 256 chunks are queued in order; any rest is split into 4 sequential parts,
                // each with its own priority.
                val maxBuffer = 256
                if (total <= maxBuffer) {
                    for (idx in startIdx..endIdx) {
                        if (isShutdownRequested.get() || backgroundDownloadVersion.get() != fullDownloadVersion) return@execute
                        offerTask(idx, -100)
                    }
                } else {
                    for (idx in startIdx..(startIdx + maxBuffer - 1)) {
                        if (isShutdownRequested.get() || backgroundDownloadVersion.get() != fullDownloadVersion) return@execute
                        offerTask(idx, -100)
                    }
                    val remainingStart = startIdx + maxBuffer
                    val remainingEnd = endIdx
                    val remainingTotal = remainingEnd - remainingStart + 1
                    val partCount = 4
                    // Example: total 1000 gives 744 remaining chunks and partSize 186. Parts are
                    // queued with priorities 8 to 11.
                    val partSize = (remainingTotal + partCount - 1) / partCount
                    for (part in 0 until partCount) {
                        val pStart = remainingStart + part * partSize
                        val pEnd = (pStart + partSize - 1).coerceAtMost(remainingEnd)
                        // The last parts can be empty. With 5 remaining chunks, partSize is 2 and
                        // the fourth part starts past remainingEnd.
                        if (pStart > pEnd) continue
                        for (idx in pStart..pEnd) {
                            if (isShutdownRequested.get() || backgroundDownloadVersion.get() != fullDownloadVersion) return@execute
                            offerTask(idx, 8 + part)
                        }
                    }
                }
            }
        }

        private fun startInitialBufferDownload() {
            val byteStart: Long
            val byteEnd: Long
            val parser = mp4Parser
            
            try {
                if (parser != null) {
                    val b0 = resolveByteOffsetForTime(parser, initialPlaybackSec, durationSecHint)
                    val b1 = resolveByteOffsetForTime(parser, initialPlaybackSec + 4.0, durationSecHint)
                    // min/max keeps byteStart <= byteEnd whatever order the two offsets come back
                    // in.
                    byteStart = clampByte(minOf(b0, b1))
                    byteEnd = clampByte(maxOf(b0, b1))
                } else if (isResumeSession() && initialPlaybackSec > 30.0 && durationSecHint > 30.0 && contentLength >= 8192) {
                    Log.w("VideoStreamProxy", "Mp4Parser not initialized, linear resume estimate session=$sessionId sec=$initialPlaybackSec")
                    byteStart = linearByteOffset(initialPlaybackSec, durationSecHint)
                    byteEnd = clampByte(linearByteOffset(initialPlaybackSec + 4.0, durationSecHint))
                } else {
                    Log.i("VideoStreamProxy", "Mp4Parser not initialized, skipping initial buffer download for session=$sessionId")
                    return
                }

                Log.i("VideoStreamProxy", "Starting initial buffer download: $byteStart - $byteEnd for time $initialPlaybackSec session=$sessionId")

                // The anchor is set before any queuing so nearby downloads and stats measure from
                // this point.
                synchronized(playbackAnchorLock) {
                    lastPlaybackByte = byteStart
                }

                // Download the initial buffer segment
                val span = byteEnd - byteStart + 1
                if (span <= 0) {
                    Log.w("VideoStreamProxy", "Initial buffer span is 0, startByte=$byteStart endByte=$byteEnd session=$sessionId")
                    return
                }
                val chunks = 4
                // Example: a span of 1000 bytes becomes four 250-byte ranges.
                val partSize = (span + chunks - 1) / chunks
                for (i in 0 until chunks) {
                    val partStart = byteStart + i * partSize
                    val partEnd = (partStart + partSize - 1).coerceAtMost(byteEnd)
                    if (partStart > partEnd) continue
                    enqueueRangeForBytes(partStart, partEnd, -1200)
                }

                // Wait for the initial buffer to be downloaded (with a timeout to avoid blocking forever)
                val waitTimeoutMs = if (isResumeSession() && initialPlaybackSec > 30) 20_000L else 15_000L
                try {
                    waitForRange(byteStart, byteEnd, waitTimeoutMs)
                    Log.i("VideoStreamProxy", "Initial buffer download completed for session=$sessionId")
                } catch (e: Exception) {
                    Log.w("VideoStreamProxy", "Initial buffer download partial or timed out for session=$sessionId: ${e.message}")
                    // Continue even if not fully completed
                }
                // This runs even when the wait above timed out.
                sustainNearbyDownload(byteStart)
            } catch (e: Exception) {
                // Failures are only logged, so the session carries on without an initial buffer.
                Log.e("VideoStreamProxy", "Failed to calculate initial buffer range for session=$sessionId", e)
            }
        }

        @Throws(IOException::class)
        private fun streamHttp206BodyToSocket(
            socket: Socket,
            serveStart: Long,
            serveEnd: Long,
            respHeaders: Map<String, String>,
            keepAlive: Boolean,
            timeoutMs: Long,
        ) {
            val rangeLen = serveEnd - serveStart + 1
            val out = socket.getOutputStream()
            val resp = StringBuilder("HTTP/1.1 206 Partial Content\r\n")
            for ((k, v) in respHeaders) resp.append("$k: $v\r\n")
            // Content-Length is the inclusive range length. serveStart 100 and serveEnd 199 give
            // 100.
            resp.append("Content-Length: $rangeLen\r\n")
            resp.append(if (keepAlive) "Connection: keep-alive\r\n" else "Connection: close\r\n")
            resp.append("\r\n")
            out.write(resp.toString().toByteArray(Charsets.UTF_8))

            // One deadline covers the whole body, not each chunk.
            val deadline = System.currentTimeMillis() + timeoutMs
            val socketBuf = ByteArray(262144)
            var pos = serveStart
            while (pos <= serveEnd) {
                val chunkIdx = (pos / chunkSize).toInt()
                // The first chunk is offered at a lower priority value than later ones, as
                // waitForRange does for the chunk needed first.
                waitForChunkIndex(chunkIdx, deadline, priority = if (pos == serveStart) -2000 else -1500)
                // The last byte of this chunk. The toLong before multiplying keeps large indexes
                // from overflowing Int. Chunk 2 of 1_048_576 ends at 3_145_727.
                val srcFileEnd = (chunkIdx + 1).toLong() * chunkSize - 1L
                val segmentEnd = minOf(srcFileEnd, serveEnd)
                while (pos <= segmentEnd) {
                    val want = minOf(262144L, segmentEnd - pos + 1).toInt()
                    // seek and read share one file pointer, so the pair must be atomic against
                    // other readers.
                    val read = synchronized(raf) {
                        raf.seek(pos)
                        raf.read(socketBuf, 0, want)
                    }
                    if (read <= 0) break
                    out.write(socketBuf, 0, read)
                    pos += read
                }
                pos = segmentEnd + 1
            }
            out.flush()
        }

        private fun sustainNearbyDownload(anchor: Long) {
            val cl = contentLength
            if (cl <= 0L) return
            val ct = detectedContentType ?: responseContentType()
            // Read-ahead is 128 MiB for Matroska/WebM and 64 MiB otherwise, clipped to the last
            // byte.
            val ahead = if (ct.contains("matroska") || ct.contains("webm")) 134_217_728L else 67_108_864L
            val rangeStart = anchor
            val rangeEnd = (anchor + ahead).coerceAtMost(cl - 1)
            var idx = (rangeStart / chunkSize).toInt()
            val endIdx = (rangeEnd / chunkSize).toInt()
            val prio = if (isActiveMidPlayback()) -110 else -210
            while (idx <= endIdx) {
                offerTask(idx, prio)
                idx++
            }
        }

        /** Build Mp4Parser from a fast-start moov that lives in the file prefix (not tail). */
        @Throws(IOException::class)
        private fun tryInitMp4ParserFromFastStartMoov(): Boolean {
            // Needs the whole prefix up to mdat on disk, since moov lies before it.
            if (!fastStartMp4 || mdatStartByte <= 32L) return false
            val prefixLen = downloadedPrefixLength()
            if (prefixLen < mdatStartByte) {
                Log.w("VideoStreamProxy", "tryInitMp4ParserFromFastStartMoov: prefix short session=$sessionId avail=$prefixLen need=$mdatStartByte")
                return false
            }
            synchronized(raf) {
                val readLen = minOf(mdatStartByte, prefixLen, contentLength).toInt()
                val probe = ByteArray(readLen)
                raf.seek(0)
                val n = raf.read(probe)
                var cursor = 0L
                // Walks top-level boxes. Each needs its 8-byte size/type header inside the bytes
                // read.
                while (cursor + 8 <= n) {
                    val boxStart = cursor.toInt()
                    val boxSize = readBoxSize(probe, boxStart, n)
                    if (boxSize <= 0L) break
                    val boxType = String(probe, boxStart + 4, 4, Charsets.ISO_8859_1)
                    if (boxType == "moov") {
                        // The moov slice is clipped to mdat start and to the bytes actually read.
                        val sliceEnd = minOf(cursor + boxSize, mdatStartByte, n.toLong()).toInt()
                        if (sliceEnd > boxStart + 8) {
                            val moovOnly = probe.copyOfRange(boxStart, sliceEnd)
                            if (findAndParseMoov(moovOnly, moovOnly.size)) {
                                Log.i("VideoStreamProxy", "tryInitMp4ParserFromFastStartMoov ok session=$sessionId moovOffset=$cursor moovBytes=${moovOnly.size}")
                                return true
                            }
                        }
                        // Only the first moov found is tried.
                        break
                    }
                    // The skip is clipped to the bytes left so an oversized box ends the walk.
                    val skip = minOf(boxSize, (n - cursor))
                    if (skip <= 0L) break
                    cursor += skip
                }
                Log.w("VideoStreamProxy", "tryInitMp4ParserFromFastStartMoov: moov slice failed session=$sessionId read=$n mdatStart=$mdatStartByte")
                return false
            }
        }

        @Throws(IOException::class)
        private fun tryParseMoovBoxAt(moovOffset: Long): Boolean {
            // The 8-byte header must fit inside the content.
            if (moovOffset < 0 || 8 + moovOffset > contentLength) return false
            val header = ByteArray(8)
            raf.seek(moovOffset)
            if (raf.read(header) < 8) return false
            val boxSize = readBoxSize(header, 0, 8)
            // The 64 MiB cap bounds the allocation and keeps toInt below exact.
            if (boxSize < 8 || boxSize > 64L * 1024 * 1024) return false
            if (moovOffset + boxSize > contentLength) return false
            val moovBox = ByteArray(boxSize.toInt())
            raf.seek(moovOffset)
            if (raf.read(moovBox) < boxSize) return false
            val boxType = String(moovBox, 4, 4, Charsets.ISO_8859_1)
            if (boxType != "moov") return false
            mp4Parser = Mp4Parser(moovBox)
            Log.i("VideoStreamProxy", "Mp4Parser initialized from file offset $moovOffset size=$boxSize session=$sessionId")
            return true
        }

        /** Scans the tail buffer backwards for a "moov" box type and tries to parse the box it belongs to. */
        @Throws(IOException::class)
        private fun tryParseMoovFromFileTail(tailStart: Long, tailBuf: ByteArray, tailRead: Int): Boolean {
            // Scanning backwards tries the moov nearest the end first.
            var i = tailRead - 4
            while (i > 3) {
                if (tailBuf[i] == 'm'.code.toByte() &&
                    tailBuf[i + 1] == 'o'.code.toByte() &&
                    tailBuf[i + 2] == 'o'.code.toByte() &&
                    tailBuf[i + 3] == 'v'.code.toByte()
                ) {
                    // The type follows the 4-byte size field, so the box starts 4 bytes earlier. i
                    // > 3 keeps that start inside the buffer.
                    val fileOffset = tailStart + i - 4
                    if (tryParseMoovBoxAt(fileOffset)) return true
                }
                i--
            }
            return false
        }

        /** Moves the playback anchor to serveStart, ignoring metadata probes and backward jumps of 128 MiB or more. */
        private fun updatePlaybackAnchor(serveStart: Long) {
            if (isMetadataTailRange(serveStart, serveStart)) return
            // Once playback is past 16 MiB, head probes do not pull the anchor back.
            if (isMetadataHeadProbe(serveStart) && currentPlaybackAnchor() > 16L * 1024 * 1024) return
            synchronized(playbackAnchorLock) {
                // Accepts forward moves, the first anchor, and backward jumps under 128 MiB. With
                // the anchor at 300 MiB, a request at 200 MiB (100 MiB back) moves it, but one at
                // 100 MiB (200 MiB back) is ignored.
                if (serveStart > lastPlaybackByte || lastPlaybackByte <= 0L || lastPlaybackByte - serveStart < 128L * 1024 * 1024) {
                    lastPlaybackByte = serveStart
                }
            }
        }

        private fun validateMediaPayload() {
            // error throws IllegalStateException. Payloads under 8192 bytes are rejected.
            if (contentLength < 8192L) error("implausible content length $contentLength")
            // Sniffing happens only when chunk 0 is cached, since it reads from offset 0.
            if (chunkReady.getOrDefault(0, false) && sniffCachedContentType() == null) error("invalid media payload")
            if (fastStartMp4) Log.i("VideoStreamProxy", "fast-start MP4 session=$sessionId (moov-at-head)")
        }

        private fun waitForChunkIndex(chunkIndex: Int, deadlineMs: Long, priority: Int = -2000) {
            val waitStart = System.currentTimeMillis()
            var lastPrefetch = 0L
            // Polls every 20 ms and re-offers the chunk every 250 ms. Throws on shutdown, deadline
            // or interrupt, restoring the interrupt flag first.
            while (!chunkReady.getOrDefault(chunkIndex, false)) {
                if (isShutdownRequested.get()) error("proxy session shutdown")
                val now = System.currentTimeMillis()
                if (now > deadlineMs) {
                    Log.w("VideoStreamProxy", "waitForChunkIndex: timeout waiting for chunk $chunkIndex for ${now - waitStart}ms")
                    error("chunk $chunkIndex timeout")
                }
                if (now - lastPrefetch > 250L) {
                    val waited = now - waitStart
                    if (waited > 2000L) {
                        Log.d("VideoStreamProxy", "waitForChunkIndex: still waiting for chunk $chunkIndex (${waited}ms)")
                    }
                    offerTask(chunkIndex, priority)
                    lastPrefetch = now
                }
                try {
                    Thread.sleep(20)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    error("proxy session interrupted")
                }
            }
        }

        /**
         * Same polling as waitForChunkIndex, but returns false instead of throwing.
         */
        private fun waitForChunkIndexSoft(chunkIndex: Int, deadlineMs: Long): Boolean {
            var lastPrefetch = 0L
            while (!chunkReady.getOrDefault(chunkIndex, false)) {
                if (isShutdownRequested.get()) return false
                val now = System.currentTimeMillis()
                if (now > deadlineMs) return false
                if (now - lastPrefetch > 250L) {
                    offerTask(chunkIndex, -1500)
                    lastPrefetch = now
                }
                try {
                    Thread.sleep(20)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return false
                }
            }
            return true
        }

        private fun waitForMoovHeadBeforePump(): Boolean {
            // Returns true when there is no moov-at-head prefix to wait for.
            if (!fastStartMp4 || mdatStartByte <= 0) return true
            if (isMoovHeadReady()) {
                Log.i("VideoStreamProxy", "pump moov-head already ready session=$sessionId")
                return true
            }
            val end = mdatStartByte - 1
            enqueueRangeForBytes(0L, end, -1000)
            // A timeout returns false rather than throwing.
            return try {
                waitForRange(0L, end, 8000L, priority = -1000)
                Log.i("VideoStreamProxy", "pump moov-head ready session=$sessionId range=0-$end")
                true
            } catch (e: Exception) {
                Log.w("VideoStreamProxy", "pump moov-head partial session=$sessionId (${e.message})")
                false
            }
        }

        private fun waitForRange(start: Long, end: Long, timeoutMs: Long, priority: Int = -1000) {
            val si = (start / chunkSize).toInt()
            val ei = (end / chunkSize).toInt()
            // One deadline covers the whole range.
            val deadline = System.currentTimeMillis() + timeoutMs
            var lastPrefetch = 0L
            var idx = si
            while (idx <= ei) {
                if (chunkReady.getOrDefault(idx, false)) {
                    idx++
                    continue
                }
                if (isShutdownRequested.get()) error("proxy session shutdown")
                val now = System.currentTimeMillis()
                if (now > deadline) error("chunk $idx timeout")
                
                // Re-offer the missing chunks at most every 250 ms.
                if (now - lastPrefetch > 250L) {
                    // Every missing chunk from the first gap to the end is re-offered. The first
                    // gets a priority value of at most -2000, the rest at most -1500.
                    for (j in idx..ei) {
                        if (!chunkReady.getOrDefault(j, false)) {
                            offerTask(j, if (j == idx) priority.coerceAtMost(-2000) else priority.coerceAtMost(-1500))
                        }
                    }
                    lastPrefetch = now
                }
                
                try {
                    Thread.sleep(20)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    error("proxy session interrupted")
                }
            }
        }

        /**
         * Returns the last byte of the ready run starting at start, and never less than start on
         * success.
         */
        private fun waitForRangeOrPartial(start: Long, end: Long, timeoutMs: Long): Long {
            val chunkIndex = (start / chunkSize).toInt()
            val deadline = System.currentTimeMillis() + timeoutMs
            try {
                waitForChunkIndex(chunkIndex, deadline, priority = -2000)
                val nextIndex = chunkIndex + 1
                val currentChunkEnd = (nextIndex.toLong() * chunkSize) - 1
                val expectedLen = minOf(currentChunkEnd, minOf(end, contentLength - 1)) - start + 1
                // If under half a chunk of the range lies in the first chunk, and the next chunk
                // is inside both the range and the file, wait up to 1 s for it too. Example with
                // chunkSize 1_048_576 and start 1_000_000: expectedLen is 48_576 < 524_288.
                if (expectedLen < chunkSize / 2 && nextIndex.toLong() * chunkSize <= end && nextIndex.toLong() * chunkSize < contentLength) {
                    try {
                        // A timeout here is swallowed. The result then ends at whatever is
                        // contiguous.
                        waitForChunkIndex(nextIndex, System.currentTimeMillis() + 1000L, priority = -1500)
                    } catch (e: Exception) {
                    }
                }
                val availableEnd = contiguousReadyEnd(start, end)
                return if (availableEnd >= start) availableEnd else start
            } catch (e: Exception) {
                val availableEnd = contiguousReadyEnd(start, end)
                // Rethrow only when nothing from start onward is ready.
                if (availableEnd < start) throw e
                return availableEnd
            }
        }

    }
}
