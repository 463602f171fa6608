/*
 * Runs one HLS proxy session over raw sockets. A player's playlist request is fetched upstream and
 * rewritten so segment lines and tag URI attributes point back at this proxy under hashed resource
 * ids. A request for a registered id is fetched upstream, using the stored byte range when one
 * exists, and cached to a per-session file. Parsing playlists fills shared concurrent maps from id
 * to URL, byte range and time span; that timeline drives prefetch on a bounded thread pool and a
 * local file playlist once three segments are on disk. Top-level helpers resolve URLs, prepare
 * upstream headers, parse byte ranges and write a minimal HTTP/1.1 response.
 */
package com.dravovo.myunvd.videoproxy

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.net.Socket
import java.net.URI
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern
import android.util.Base64
import android.util.Log
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.net.Inet4Address
import java.net.URL
import java.security.MessageDigest

/**
 * One instance serves one sessionId. `headers` is the first header set tried upstream, `port` and
 * `lanAccessible` build the proxy URLs written into rewritten playlists, and `cacheRootDir` holds
 * one subdirectory per session. Call warmUp before the playback helpers so the timeline is filled,
 * and call shutdown once to stop work; after that, serve answers 503 and fetches throw.
 */
internal class HlsProxySession(
    val sessionId: String,
    val originUrl: String,
    private val headers: Map<String, String>,
    private val port: Int,
    private val lanAccessible: Boolean,
    private val httpClient: OkHttpClient,
    private val concurrentWorkers: Int,
    private val cacheRootDir: File,
) {
    /**
     * Result of one upstream GET. Non-2xx responses other than 206 throw instead of producing
     * this, so statusCode is a success code, and contentRange is the upstream Content-Range header
     * or null.
     */
    data class HlsBinaryFetchResult(
        val body: ByteArray,
        val statusCode: Int,
        val contentRange: String?,
    )

    /**
     * Hashed resource id to absolute upstream URL. Playlist indexing and rewriting fill it, and
     * serveResource answers 404 for any id not found here.
     */
    private val resourceMap = ConcurrentHashMap<String, String>()
    /**
     * Id to the byte span inside the upstream file. When an entry exists, fetches for that id send
     * a matching Range header and the proxy serves the span as a whole resource.
     */
    private val resourceByteRange = ConcurrentHashMap<String, HlsByteRangeSpec>()
    /**
     * Ids that rewriteM3u8 flagged as nested playlists, so serveResource rewrites them as
     * playlists instead of streaming their bytes.
     */
    private val playlistResourceIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Id to start and end seconds, laid end to end from 0 in playlist order. Only segments with a
     * positive EXTINF duration get an entry.
     */
    private val segmentTimeline = ConcurrentHashMap<String, HlsSegmentTimeline>()
    /**
     * Ids served with a non-empty body or found already on disk. Only bufferProgressStats reads
     * this set.
     */
    private val downloadedSegmentIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Ids this session has written to the cache directory. Its size gates local playback, which
     * needs at least 3.
     */
    private val cachedSegmentIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Ids queued or running on the download pool. downloadSegmentAsync uses the set's add result
     * to drop a second request for the same id.
     */
    private val inflightDownloads: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** 进行中的上游请求，shutdown 时统一取消。 */
    private val inflightCalls: MutableSet<Call> = ConcurrentHashMap.newKeySet()
    /**
     * Cache files are named by resource id directly inside this directory, so one id maps to
     * exactly one file.
     */
    private val segmentCacheDir = File(cacheRootDir, sessionId)
    private val localPlaylistFile = File(segmentCacheDir, "local.m3u8")

    /**
     * Last playlist fetched through rememberMediaPlaylist (from warmUp or servePlaylist).
     * localPlaybackFileUri rebuilds the local file from this pair.
     */
    @Volatile
    private var activeMediaPlaylistUrl: String? = null

    @Volatile
    private var activeMediaPlaylistContent: String? = null

    /**
     * Largest cursor end reached by indexSegmentTimeline. It only grows, and 0 means no duration
     * is known yet.
     */
    @Volatile
    private var totalDurationSec: Double = 0.0

    /**
     * Worker count is clamped to 1..8, so 0 gives 1 thread and 12 gives 8.
     */
    private val downloadExecutor: ExecutorService =
        Executors.newFixedThreadPool(Math.max(1, Math.min(8, concurrentWorkers)))

    /**
     * Set once by shutdown. Fetch paths check it before a request, after a response arrives and on
     * I/O errors, so they stop instead of finishing work for a dead session.
     */
    private val shutdownFlag = AtomicBoolean(false)
    /** guarded by [downloadStatsLock] */
    @Volatile
    private var downloadedBytesTotal: Long = 0L
    /**
     * Exponentially smoothed bytes per second, updated in recordDownload and read together with
     * the byte total under the lock.
     */
    @Volatile
    private var downloadSpeedBytesPerSec: Double = 0.0
    /**
     * Baseline of the last speed sample; a time of 0 means no sample has been taken yet.
     */
    private var lastDownloadSpeedSampleBytes: Long = 0L
    private var lastDownloadSpeedSampleMs: Long = 0L
    private val downloadStatsLock = Any()

    /** 后台下载单个分片，结束后移出 inflightDownloads。 */
    private inner class SegmentDownloadTask(private val segResourceId: String) : Runnable {
        // The finally block removes the id even when the download fails or throws, so a later
        // request can queue the same segment again.
        override fun run() {
            try {
                ensureSegmentDownloaded(segResourceId)
            } finally {
                inflightDownloads.remove(segResourceId)
            }
        }
    }

    companion object {
        /** The body of SegmentDownloadTask.run, for a SessionTask built outside this class. */
        internal fun downloadSegmentAndRelease(session: HlsProxySession, segResourceId: String) {
            // Same body as SegmentDownloadTask.run: the inflight entry is released whatever the
            // download outcome.
            try {
                session.ensureSegmentDownloaded(segResourceId)
            } finally {
                session.inflightDownloads.remove(segResourceId)
            }
        }
    }

    /**
     * Fetches the origin playlist and indexes its segment timeline before any playback call, so
     * prefetch, seek and cache checks have spans to work with. Fetch errors propagate to the
     * caller, and a body that bodyContainsExtm3u rejects raises IllegalStateException.
     */
    fun warmUp() {
        val content = fetchText(originUrl)
        if (!bodyContainsExtm3u(content)) {
            throw IllegalStateException("HLS probe: not a valid m3u8")
        }
        indexOriginPlaylists(content, originUrl)
    }

    private fun bodyContainsExtm3u(content: String): Boolean = content.contains("", ignoreCase = true)

    /**
     * True only when at least 3 segments are cached overall and the first (up to) three timeline
     * segments from the anchor's start to the end bound are all on disk. An empty range or a
     * position with no anchor gives false.
     */
    fun hasCachedPlaybackAt(positionSec: Double, aheadSec: Double): Boolean {
        if (cachedSegmentIds.size < 3) return false
        val anchor = findAnchorSegment(positionSec) ?: return false
        // The end bound is pos+ahead, cut to the total duration when that is known. For example,
        // total 600, pos 100 and ahead 30 give 130; total 110 with the same values gives 110.
        val endSec = (totalDurationSec.takeIf { it > 0.0 } ?: (positionSec + aheadSec)).coerceAtMost(positionSec + aheadSec)
        val wanted = segmentsInRange(anchor.startSec, endSec).take(3)
        if (wanted.isEmpty()) return false
        return wanted.all { isSegmentCached(it.resourceId) }
    }

    /**
     * Returns a file: URI for a playlist of cached segments. It gives null with fewer than 3
     * cached segments, with no remembered playlist, or when writeLocalPlaylist found no cached
     * segment. Each call rewrites local.m3u8 on disk.
     */
    fun localPlaybackFileUri(): String? {
        if (cachedSegmentIds.size < 3) return null
        val playlistUrl = activeMediaPlaylistUrl ?: return null
        val content = activeMediaPlaylistContent ?: return null
        if (!writeLocalPlaylist(content, playlistUrl)) return null
        return "file://${localPlaylistFile.absolutePath}"
    }

    /**
     * position01 is a fraction of durationSec. For example, 0.25 of 400 s is 100 s; with ahead 60,
     * downloads are queued for every segment overlapping [100, 160), cut at the total duration
     * when that is known. Nothing happens before warmUp or after shutdown.
     */
    fun prefetchForPlayback(position01: Double, aheadSec: Double, durationSec: Double) {
        if (shutdownFlag.get()) return
        if (durationSec <= 0.1 || segmentTimeline.isEmpty()) return
        val currentTime = (position01.coerceIn(0.0, 1.0) * durationSec).coerceAtLeast(0.0)
        val endSec = (totalDurationSec.takeIf { it > 0.0 } ?: durationSec).coerceAtMost(currentTime + aheadSec)
        scheduleSegmentDownloads(currentTime, endSec)
    }

    /**
     * Always queues prefetch first. It returns true without blocking when lightweight, when the
     * duration is too small or when no anchor segment exists; otherwise it blocks up to 10 s for
     * the anchor's cache file.
     */
    fun pumpPlaybackAt(position01: Double, aheadSec: Double, durationSec: Double, lightweight: Boolean): Boolean {
        if (shutdownFlag.get()) return false
        prefetchForPlayback(position01, aheadSec, durationSec)
        if (lightweight || durationSec <= 0.1) return true
        val currentTime = position01.coerceIn(0.0, 1.0) * durationSec
        val anchor = findAnchorSegment(currentTime) ?: return true
        return waitForSegment(anchor.resourceId, 10_000)
    }

    /** 拖动进度后：等待 anchor 分片及其后至多 3 段落盘。 */
    fun prepareSeekForPlayback(
        position01: Double,
        aheadSec: Double,
        durationSec: Double,
        timeoutSec: Double,
    ): Boolean {
        if (shutdownFlag.get()) return false
        prefetchForPlayback(position01, aheadSec, durationSec)
        if (durationSec <= 0.1) return false
        val currentTime = position01.coerceIn(0.0, 1.0) * durationSec
        val anchor = findAnchorSegment(currentTime) ?: return true
        // The caller's timeout is clamped to 5–30 s. For example, 2 s becomes 5000 ms and 45 s
        // becomes 30000 ms.
        val anchorTimeoutMs = (timeoutSec * 1000).toLong().coerceIn(5_000L, 30_000L)
        if (!waitForSegment(anchor.resourceId, anchorTimeoutMs)) return false
        val endSec = (totalDurationSec.takeIf { it > 0.0 } ?: durationSec)
            .coerceAtMost(currentTime + aheadSec)
        // Overlap starts at currentTime, so the anchor is usually first in this list and is
        // skipped as already cached; each remaining segment gets 2 s, so this loop adds at most 6
        // s.
        val wanted = segmentsInRange(currentTime, endSec).take(3)
        if (wanted.isEmpty()) return true
        val extraWaitMs = 2_000L
        for (segment in wanted) {
            if (isSegmentCached(segment.resourceId)) continue
            if (!waitForSegment(segment.resourceId, extraWaitMs)) return false
        }
        return true
    }

    /**
     * Speed and byte total are read together under the lock. The timeline lists only downloaded
     * ids that have a time span, sorted by start. bufferedEndSec is the largest end among them,
     * which is not necessarily a gap-free buffer. The localPlaybackReady entry calls
     * localPlaybackFileUri, which writes the local playlist file as a side effect.
     */
    fun bufferProgressStats(): Map<String, Any> {
        val speedBps: Double
        val totalDownloaded: Long
        synchronized(downloadStatsLock) {
            speedBps = downloadSpeedBytesPerSec
            totalDownloaded = downloadedBytesTotal
        }

        val timelineSnapshot = downloadedSegmentIds.mapNotNull { segmentTimeline[it] }.sortedBy { it.startSec }
        val timeline = timelineSnapshot.map { mapOf("startSec" to it.startSec, "endSec" to it.endSec) }
        val bufferedEndSec = timeline.maxOfOrNull { (it["endSec"] as? Number)?.toDouble() ?: 0.0 } ?: 0.0
        val indexedSegments = segmentTimeline.size
        val segmentCount = downloadedSegmentIds.size

        // Reports unavailable only when nothing is indexed, downloaded or measured yet.
        if (timeline.isEmpty() && speedBps <= 0.0 && totalDownloaded <= 0L && indexedSegments <= 0) {
            return mapOf("available" to false)
        }
        return mapOf(
            "available" to true,
            "" to true,
            "durationSec" to totalDurationSec,
            "bufferedEndSec" to bufferedEndSec,
            "timelineSegments" to timeline,
            "indexedSegmentCount" to indexedSegments,
            "downloadedSegmentCount" to segmentCount,
            "cachedSegmentCount" to cachedSegmentIds.size,
            "downloadedBytesTotal" to totalDownloaded,
            "downloadBytesPerSec" to speedBps,
            "localPlaybackReady" to (localPlaybackFileUri() != null),
        )
    }

    /**
     * getAndSet makes this run once. Calls are cancelled first so workers blocked in execute()
     * return, then shutdownNow interrupts the pool and the method waits up to 2 s before clearing
     * the in-memory maps. Cache files on disk are not deleted here.
     */
    fun shutdown() {
        if (shutdownFlag.getAndSet(true)) return
        android.util.Log.i(
            "VideoStreamProxyHls",
            "shutdown session=$sessionId inflightCalls=${inflightCalls.size} inflightSeg=${inflightDownloads.size}",
        )
        cancelInflightCalls()
        downloadExecutor.shutdownNow()
        try {
            downloadExecutor.awaitTermination(2, TimeUnit.SECONDS)
        } catch (_: InterruptedException) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt()
        }
        resourceMap.clear()
        resourceByteRange.clear()
        playlistResourceIds.clear()
        segmentTimeline.clear()
        downloadedSegmentIds.clear()
        cachedSegmentIds.clear()
        inflightDownloads.clear()
    }

    /**
     * A cancel that throws is ignored so the remaining calls still get cancelled; the set is then
     * emptied.
     */
    private fun cancelInflightCalls() {
        val iterator = inflightCalls.iterator()
        while (iterator.hasNext()) {
            val call = iterator.next()
            try {
                call.cancel()
            } catch (_: Exception) {
            }
        }
        inflightCalls.clear()
    }

    /**
     * Routes a proxied request. A path without the session marker falls back to "media" and so to
     * the origin playlist. In the code paths of this class every branch returns false.
     */
    fun serve(
        socket: Socket,
        requestPath: String,
        clientHeaders: Map<String, String>,
        headOnly: Boolean,
    ): Boolean {
        if (shutdownFlag.get()) {
            writeHlsHttpResponse(socket, 503, "Service Unavailable", ByteArray(0))
            return false
        }
        val subPath = parseSubPath(requestPath, sessionId) ?: "media"
        return when {
            subPath == "media" || subPath.startsWith("media?") ->
                servePlaylist(socket, originUrl, headOnly)

            subPath.startsWith("") ->
                serveResource(socket, subPath.removePrefix("").substringBefore('?'), clientHeaders, headOnly)

            else -> {
                writeHlsHttpResponse(socket, 404, "Not Found", ByteArray(0))
                false
            }
        }
    }

    /**
     * Fetches the playlist upstream on every request, remembers it as the active playlist, then
     * rewrites it; rewriteM3u8 also re-indexes the timeline. Any failure is logged and answered
     * with 502.
     */
    private fun servePlaylist(socket: Socket, upstreamUrl: String, headOnly: Boolean): Boolean {
        return try {
            val content = fetchText(upstreamUrl)
            rememberMediaPlaylist(upstreamUrl, content)
            val rewritten = rewriteM3u8(content, upstreamUrl)
            logHlsRewriteDiagnostics(upstreamUrl, content, rewritten)
            writeHlsHttpResponse(
                socket,
                200,
                "",
                rewritten.toByteArray(Charsets.UTF_8),
                mapOf(
                    "Content-Type" to "application/vnd.apple.mpegurl",
                    "Access-Control-Allow-Origin" to "*",
                ),
                headOnly,
            )
            false
        } catch (error: Exception) {
            android.util.Log.e("VideoStreamProxyHls", "servePlaylist failed session=$sessionId", error)
            writeHlsHttpResponse(socket, 502, "Bad Gateway", ByteArray(0))
            false
        }
    }

    /**
     * The Range header is looked up case-insensitively. A resource counts as a playlist if
     * rewriteM3u8 flagged its id or its URL looks like a playlist; in that case any client Range
     * is only logged and the full rewritten playlist is served.
     */
    private fun serveResource(
        socket: Socket,
        resourceId: String,
        clientHeaders: Map<String, String>,
        headOnly: Boolean,
    ): Boolean {
        val upstreamUrl = resourceMap[resourceId]
        if (upstreamUrl.isNullOrBlank()) {
            writeHlsHttpResponse(socket, 404, "Not Found", ByteArray(0))
            return false
        }
        val clientRange = clientHeaders.entries.firstOrNull { it.key.equals("Range", ignoreCase = true) }?.value
        val isPlaylistId = resourceId in playlistResourceIds
        val isPlaylistUrl = isHlsPlaylistResourceUrl(upstreamUrl)
        val isPlaylistResource = isPlaylistId || isPlaylistUrl
        android.util.Log.i(
            "[HlsProxyDiag]",
            "serveResource session=$sessionId$resourceId route=${if (isPlaylistResource) "playlist" else "binary"} playlistId=$isPlaylistId playlistUrl=$isPlaylistUrl hasRange=${!clientRange.isNullOrBlank()} upstream=${upstreamUrl.take(100)}",
        )
        if (isPlaylistResource) {
            if (!clientRange.isNullOrBlank()) {
                android.util.Log.i(
                    "[HlsProxyDiag]",
                    "serveResource playlist ignoreRange session=$sessionId$resourceId range=$clientRange upstream=${upstreamUrl.take(100)}",
                )
            }
            return servePlaylist(socket, upstreamUrl, headOnly)
        }
        return serveBinary(socket, upstreamUrl, resourceId, clientHeaders, headOnly)
    }

    /**
     * @param resourceId 已注册的分片资源 id，用于按 BYTERANGE 拉上游与磁盘缓存；为空时直接透传上游响应。
     */
    private fun serveBinary(
        socket: Socket,
        upstreamUrl: String,
        resourceId: String?,
        clientHeaders: Map<String, String>,
        headOnly: Boolean,
    ): Boolean {
        return try {
            val clientRange = clientHeaders.entries.firstOrNull { it.key.equals("Range", ignoreCase = true) }?.value
            val hasClientRange = !clientRange.isNullOrBlank()
            val storedByteRange = resourceId?.takeIf { it.isNotBlank() }?.let { resourceByteRange[it] }
            val cachedBytes = resourceId?.takeIf { it.isNotBlank() }?.let { readCachedBytes(it) }
            // The label is used only in the log line; the when below repeats the same priority
            // order to pick the actual response.
            val branch = resolveServeBinaryBranch(
                headOnly = headOnly,
                resourceId = resourceId,
                hasClientRange = hasClientRange,
                clientRange = clientRange,
                storedByteRange = storedByteRange,
                upstreamUrl = upstreamUrl,
                hasCached = cachedBytes != null,
            )
            android.util.Log.i(
                "[HlsProxyDiag]",
                "serveBinary session=$sessionId branch=$branch$resourceId clientRange=${clientRange ?: ""} stored=${storedByteRange?.let { "${it.offset}-${it.offset + it.length - 1}" } ?: "nil"} hasQuery=${upstreamUrl.contains("?")}${upstreamUrl.contains("x-oss-process", ignoreCase = true)}${isQuarkTsSegmentUrl(upstreamUrl)} urlTail=${upstreamUrl.takeLast(96)}",
            )
            // Priority order: HEAD, then passthrough without an id, then cached file, then stored
            // byte range, then open-ended range on a cloud-drive URL, then any client range, then
            // a full fetch.
            val (body, statusCode, contentRange) = when {
                // HEAD answers headers only, with no upstream request and no Content-Length.
                headOnly ->
                    Triple(ByteArray(0), 200, null)

                resourceId.isNullOrBlank() -> {
                    if (hasClientRange) {
                        val fetched = fetchBinary(upstreamUrl, clientRange)
                        Triple(fetched.body, fetched.statusCode, fetched.contentRange)
                    } else {
                        val fetched = fetchBinary(upstreamUrl, null)
                        Triple(fetched.body, fetched.statusCode, fetched.contentRange)
                    }
                }

                else -> {
                    val cached = readCachedBytes(resourceId)
                    when {
                        // A cached file is served whole with status 200, even when the client
                        // asked for a range.
                        cached != null ->
                            Triple(cached, 200, null)

                        // Fetches exactly the stored span: offset 1000 with length 500 sends
                        // "bytes=1000-1499". The result is written to a temp file and renamed into
                        // the cache, and the status is forced to 200 because the rewritten
                        // playlist presents the span as a standalone resource starting at 0.
                        storedByteRange != null -> {
                            val fetched = fetchBinary(upstreamUrl, byteRangeHeader(storedByteRange))
                            if (fetched.body.isNotEmpty()) {
                                segmentCacheDir.mkdirs()
                                val partFile = File.createTempFile(resourceId, ".part", segmentCacheDir)
                                partFile.writeBytes(fetched.body)
                                partFile.renameTo(segmentCacheFile(resourceId))
                                cachedSegmentIds.add(resourceId)
                            }
                            Triple(fetched.body, 200, null)
                        }

                        // An open-ended client range on a cloud-drive URL is turned into a full
                        // fetch that is cached. URLs that isQuarkByteRangeMediaUrl accepts throw
                        // instead, which the catch below turns into 502.
                        hasClientRange && isOpenEndedClientRange(clientRange) && isCloudDriveMediaUrl(upstreamUrl) -> {
                            // 云盘媒体的开放式 Range：夸克分片直接拒绝，其余整段拉取并缓存。
                            if (isQuarkByteRangeMediaUrl(upstreamUrl)) {
                                throw IllegalStateException(
                                    "reject open-ended range for Quark media segment id=$resourceId range=$clientRange",
                                )
                            }
                            val fullBody = fetchAndCacheBinary(upstreamUrl, resourceId)
                            Triple(fullBody, 200, null)
                        }

                        // Any other client range is passed through, keeping the upstream status
                        // and Content-Range.
                        hasClientRange -> {
                            val fetched = fetchBinary(upstreamUrl, clientRange)
                            Triple(fetched.body, fetched.statusCode, fetched.contentRange)
                        }

                        else -> {
                            // Without a stored range, URLs that isQuarkByteRangeMediaUrl accepts
                            // throw here (502); anything else is fetched whole and cached.
                            if (isQuarkByteRangeMediaUrl(upstreamUrl)) {
                                throw IllegalStateException(
                                    "missing byteRange for Quark media segment id=$resourceId",
                                )
                            }
                            Triple(fetchAndCacheBinary(upstreamUrl, resourceId), 200, null)
                        }
                    }
                }
            }

            // Only real bodies for a registered id count as downloaded for bufferProgressStats.
            if (!headOnly && body.isNotEmpty() && !resourceId.isNullOrBlank()) {
                downloadedSegmentIds.add(resourceId)
            }

            // LinkedHashMap keeps header order; Content-Length and Connection are added by
            // writeHlsHttpResponse.
            val responseHeaders = LinkedHashMap<String, String>()
            responseHeaders["Content-Type"] = guessContentType(upstreamUrl)
            responseHeaders["Accept-Ranges"] = "bytes"
            responseHeaders["Access-Control-Allow-Origin"] = "*"
            if (!contentRange.isNullOrBlank()) {
                responseHeaders["Content-Range"] = contentRange
            }
            writeHlsHttpResponse(
                socket,
                statusCode,
                if (statusCode == 206) "Partial Content" else "",
                body,
                responseHeaders,
                headOnly,
            )
            false
        } catch (error: Exception) {
            android.util.Log.e(
                "VideoStreamProxyHls",
                "serveBinary failed session=$sessionId urlTail=${upstreamUrl.takeLast(96)} hasQuery=${upstreamUrl.contains("?")}${upstreamUrl.contains("x-oss-process", ignoreCase = true)}",
                error,
            )
            writeHlsHttpResponse(socket, 502, "Bad Gateway", ByteArray(0))
            false
        }
    }

    /**
     * Builds a log label that follows the same checks, in the same order, as the when block in
     * serveBinary.
     */
    private fun resolveServeBinaryBranch(
        headOnly: Boolean,
        resourceId: String?,
        hasClientRange: Boolean,
        clientRange: String?,
        storedByteRange: HlsByteRangeSpec?,
        upstreamUrl: String,
        hasCached: Boolean,
    ): String {
        if (headOnly) return "headOnly"
        if (!resourceId.isNullOrBlank() && hasCached) return "cached"
        if (!resourceId.isNullOrBlank() && storedByteRange != null) return "storedByteRange"
        if (hasClientRange && isOpenEndedClientRange(clientRange) && isCloudDriveMediaUrl(upstreamUrl)) {
            if (isQuarkByteRangeMediaUrl(upstreamUrl) && storedByteRange == null) return "rejectOpenEndedQuark"
            if (!resourceId.isNullOrBlank()) return "fullFetch"
        }
        if (hasClientRange) return "clientRange"
        if (!resourceId.isNullOrBlank() && isQuarkByteRangeMediaUrl(upstreamUrl)) return "missingByteRangeQuark"
        if (!resourceId.isNullOrBlank()) return "fullFetch"
        return "fullFetchNoResourceId"
    }

    /**
     * Base prefix for rewritten URIs; rewritten lines append the resource id directly after it.
     * The LAN address comes from resolveLanHostAddress only when lanAccessible is set.
     */
    private fun proxyBaseUrl(): String {
        val host = if (lanAccessible) resolveLanHostAddress() ?: "" else ""
        return "http://$host:$port$sessionId"
    }

    /**
     * Accepts either an absolute URL or a bare path. It returns the text after "<sessionId>/"
     * without leading slashes, so "/v/abc/media?x" with session abc gives "media?x". Without the
     * marker, paths ending in /media map to "media" and anything else gives null; an absolute URL
     * that URI cannot parse also gives null.
     */
    private fun parseSubPath(requestPath: String, sessionId: String): String? {
        val path = if (requestPath.startsWith("http://", ignoreCase = true) ||
            requestPath.startsWith("https://", ignoreCase = true)
        ) {
            try {
                URI(requestPath).path
            } catch (_: Exception) {
                null
            }
        } else {
            requestPath
        }
        if (path == null) return null
        val marker = "$sessionId/"
        val idx = path.indexOf(marker)
        if (idx < 0) return if (path.endsWith("/media") || path.endsWith("/media/")) "media" else null
        return path.substring(idx + marker.length).trimStart('/')
    }

    /**
     * Decodes as UTF-8 whatever charset the response declares.
     */
    private fun fetchText(url: String): String {
        val bytes = fetchBinary(url).body
        return String(bytes, Charsets.UTF_8)
    }

    private fun fetchBinary(url: String, rangeHeader: String? = null): HlsBinaryFetchResult {
        if (shutdownFlag.get()) throw IllegalStateException("session shutdown")
        // 依次尝试三组请求头，仅在 HTTP 403 时换下一组：
        //   prepared      = 会话传入的 headers
        //   cloudMinimal  = hlsCloudMinimalHeaders(originUrl, headers) 生成的精简组
        //   minimal       = 仅 User-Agent 与 Accept
        val candidateHeaderSets = linkedMapOf(
            "prepared" to headers,
            "cloudMinimal" to hlsCloudMinimalHeaders(originUrl, headers),
            "minimal" to mapOf(
                "User-Agent" to "",
                "Accept" to "*/*",
            ),
        )
        // Only a 403 moves on to the next header set; any other error is rethrown at once. A 403
        // is recognised by the "HTTP 403" text in the message fetchBinaryOnce throws, so that
        // message format must stay in step with this check.
        var last403: Exception? = null
        for ((label, candidate) in candidateHeaderSets) {
            if (shutdownFlag.get()) throw IllegalStateException("session shutdown")
            try {
                return fetchBinaryOnce(url, rangeHeader, candidate)
            } catch (error: Exception) {
                val is403 = error.message?.contains("HTTP 403") == true
                if (!is403) throw error
                val refHint = candidate.entries.firstOrNull { it.key.equals("Referer", true) }?.value?.take(48) ?: "nil"
                val uaHint = candidate.entries.firstOrNull { it.key.equals("User-Agent", true) }?.value?.take(40) ?: "nil"
                android.util.Log.w(
                    "VideoStreamProxyHls",
                    "fetchBinary 403 label=$label referer=$refHint$uaHint urlTail=${url.takeLast(64)}",
                )
                last403 = error
            }
        }
        // Reached only when all three sets got 403; the last 403 error is rethrown.
        throw last403 ?: IllegalStateException("fetch binary failed for $url")
    }

    /**
     * Issues one GET with the given headers plus an optional Range header and reads the whole body
     * into memory. The call is kept in inflightCalls for its duration so shutdown can cancel it,
     * and the finally block always removes it. A status that is neither successful nor 206 throws
     * with "HTTP <code>" in the message.
     */
    private fun fetchBinaryOnce(
        url: String,
        rangeHeader: String?,
        headerSet: Map<String, String>,
    ): HlsBinaryFetchResult {
        if (shutdownFlag.get()) throw IllegalStateException("session shutdown")
        val request = Request.Builder()
            .url(parseUpstreamHttpUrl(url))
            .apply {
                headerSet.forEach { (name, value) -> addHeader(name, value) }
                // 调用方未带 Accept-Encoding 时显式要求 identity，不让上游压缩。
                if (headerSet.keys.none { it.equals("Accept-Encoding", ignoreCase = true) }) {
                    addHeader("Accept-Encoding", "identity")
                }
                if (!rangeHeader.isNullOrBlank()) {
                    addHeader("Range", rangeHeader)
                }
            }
            .get()
            .build()
        val call = httpClient.newCall(request)
        inflightCalls.add(call)
        try {
            return try {
            call.execute().use { response ->
                if (shutdownFlag.get()) throw IllegalStateException("session shutdown")
                if (!response.isSuccessful && response.code != 206) {
                    throw IllegalStateException("fetch binary failed HTTP ${response.code} for $url")
                }
                val body = response.body?.bytes() ?: ByteArray(0)
                recordDownload(body.size.toLong())
                HlsBinaryFetchResult(
                    body = body,
                    statusCode = response.code,
                    contentRange = response.header("Content-Range"),
                )
            }
            } catch (error: IOException) {
                // An I/O error caused by cancellation is reported as "session shutdown";
                // ensureSegmentDownloaded uses that message to skip its warning log.
                if (shutdownFlag.get() || call.isCanceled()) {
                    throw IllegalStateException("session shutdown")
                }
                throw error
            }
        } finally {
            inflightCalls.remove(call)
        }
    }

    /**
     * Uses the stored range when there is one, otherwise fetches the whole URL. An empty body is
     * returned but neither cached nor added to cachedSegmentIds.
     */
    private fun fetchAndCacheBinary(url: String, resourceId: String): ByteArray {
        val storedRange = resourceByteRange[resourceId]
        val rangeHeader = storedRange?.let { byteRangeHeader(it) }
        val body = fetchBinary(url, rangeHeader).body
        if (body.isNotEmpty()) {
            segmentCacheDir.mkdirs()
            // Written aside and renamed, so a reader never takes a half-written file for a cached one.
            val partFile = File.createTempFile(resourceId, ".part", segmentCacheDir)
            partFile.writeBytes(body)
            partFile.renameTo(segmentCacheFile(resourceId))
            cachedSegmentIds.add(resourceId)
        }
        return body
    }

    /** 登记分片资源；有时长时追加到时间轴并推进 cursor。 */
    private fun registerMediaSegment(
        absolute: String,
        byteRange: HlsByteRangeSpec?,
        duration: Double?,
        cursor: DoubleArray,
    ): String {
        // The id hashes the URL together with any byte range, so different ranges of one file get
        // separate ids and cache files.
        val resourceId = resourceIdForSegment(absolute, byteRange)
        if (byteRange != null) {
            resourceByteRange[resourceId] = byteRange
        }
        resourceMap[resourceId] = absolute
        // A segment without a positive duration is still registered for serving but gets no time
        // span, and the cursor does not advance. For example, cursor 12.0 with duration 6.006
        // gives the span 12.0–18.006 and leaves the cursor at 18.006.
        if (duration != null && duration > 0) {
            val start = cursor[0]
            val end = start + duration
            segmentTimeline[resourceId] = HlsSegmentTimeline(resourceId, start, end)
            cursor[0] = end
        }
        return resourceId
    }

    /**
     * The first call only sets the baseline. Later calls within 200 ms just add to the total.
     * After that, speed is new bytes × 1000 / elapsed ms: 500000 bytes over 250 ms is 2,000,000
     * B/s, and with a previous 1,000,000 the blend 0.65 old + 0.35 new gives 1,350,000.
     */
    private fun recordDownload(bytes: Long) {
        if (bytes <= 0L) return
        synchronized(downloadStatsLock) {
            downloadedBytesTotal += bytes
            val nowMs = System.currentTimeMillis()
            val last = lastDownloadSpeedSampleMs
            if (last <= 0L) {
                lastDownloadSpeedSampleBytes = downloadedBytesTotal
                lastDownloadSpeedSampleMs = nowMs
                return
            }
            val elapsedMs = nowMs - last
            if (elapsedMs < 200L) return
            val deltaBytes = downloadedBytesTotal - lastDownloadSpeedSampleBytes
            if (deltaBytes > 0L) {
                val instantSpeed = deltaBytes * 1000.0 / elapsedMs.toDouble()
                downloadSpeedBytesPerSec = if (downloadSpeedBytesPerSec <= 0.0) {
                    instantSpeed
                } else {
                    downloadSpeedBytesPerSec * 0.65 + instantSpeed * 0.35
                }
            }
            lastDownloadSpeedSampleBytes = downloadedBytesTotal
            lastDownloadSpeedSampleMs = nowMs
        }
    }

    private fun rememberMediaPlaylist(url: String, content: String) {
        activeMediaPlaylistUrl = url
        activeMediaPlaylistContent = content
    }

    /**
     * When the tag check passes, the first variant playlist is fetched, remembered and indexed;
     * otherwise the content itself is treated as the media playlist. If no variant URL is found,
     * nothing is indexed.
     */
    private fun indexOriginPlaylists(content: String, baseUrl: String) {
        if (content.uppercase(Locale.US).contains("")) {
            val mediaUrl = findFirstMediaPlaylistUrl(content, baseUrl) ?: return
            val mediaPlaylist = fetchText(mediaUrl)
            rememberMediaPlaylist(mediaUrl, mediaPlaylist)
            indexSegmentTimeline(mediaPlaylist, mediaUrl)
        } else {
            rememberMediaPlaylist(baseUrl, content)
            indexSegmentTimeline(content, baseUrl)
        }
    }

    /**
     * After a matching tag line, the next non-comment line is resolved; it is returned only if
     * isHlsStreamUrl accepts it, and otherwise the flag resets and the scan goes on.
     */
    private fun findFirstMediaPlaylistUrl(content: String, baseUrl: String): String? {
        var nextLineIsMedia = false
        content.lines().forEach { rawLine ->
            val line = rawLine.trim()
            if (line.isEmpty()) return@forEach
            if (line.uppercase(Locale.US).startsWith("")) {
                nextLineIsMedia = true
                return@forEach
            }
            if (!line.startsWith("#") && nextLineIsMedia) {
                val resolved = resolveAbsoluteUrl(baseUrl, line)
                if (isHlsStreamUrl(resolved)) return resolved
                nextLineIsMedia = false
            }
        }
        return null
    }

    /**
     * Returns the segment whose span contains the position (start inclusive, end exclusive), or
     * else the first one starting after it. With spans [0,6) and [6,12), 6.0 selects the second; a
     * position past the last end gives null. The timeline is sorted again on every call.
     */
    private fun findAnchorSegment(positionSec: Double): HlsSegmentTimeline? {
        val sorted = segmentTimeline.values.sortedBy { it.startSec }
        return sorted.firstOrNull { it.startSec <= positionSec && it.endSec > positionSec }
            ?: sorted.firstOrNull { it.startSec >= positionSec }
    }

    /**
     * Walks the playlist once. EXTINF sets a pending duration and BYTERANGE sets a pending range;
     * a URI line registers with both and clears them. lastByteRangeOffset supplies the start of a
     * range tag written without "@", so it must begin at 0 for each pass. The cursor starts at 0
     * on every call, so indexing the same playlist again reproduces the same ids and spans.
     */
    private fun indexSegmentTimeline(content: String, baseUrl: String) {
        val cursor = doubleArrayOf(0.0)
        val lastByteRangeOffset = longArrayOf(0L)
        var pendingByteRange: HlsByteRangeSpec? = null
        var nextUriAfterByteRange: String? = null
        var pendingExtinf: Double? = null
        val durationTagPattern = Pattern.compile("#EXTINF:([\\d.]+)", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
        content.lines().forEach { rawLine ->
            val line = rawLine.trimEnd('\r').trim()
            if (line.isEmpty()) return@forEach
            val durationMatcher = durationTagPattern.matcher(line)
            if (durationMatcher.find()) {
                // A range tag with no URI line after it reuses the previous URI. It is registered
                // when the next EXTINF appears, with whatever duration is pending at that moment.
                if (pendingByteRange != null && nextUriAfterByteRange != null) {
                    registerMediaSegment(
                        nextUriAfterByteRange!!,
                        pendingByteRange,
                        pendingExtinf,
                        cursor,
                    )
                    pendingByteRange = null
                }
                pendingExtinf = durationMatcher.group(1).toDoubleOrNull()
                return@forEach
            }
            val byteRange = parseByteRangeTag(line, lastByteRangeOffset)
            if (byteRange != null) {
                pendingByteRange = byteRange
                return@forEach
            }
            if (!line.startsWith("#")) {
                val absolute = resolveAbsoluteUrl(baseUrl, line)
                nextUriAfterByteRange = absolute
                registerMediaSegment(absolute, pendingByteRange, pendingExtinf, cursor)
                pendingByteRange = null
                pendingExtinf = null
            }
        }
        // Same handling for a range tag left pending after the last line.
        if (pendingByteRange != null && nextUriAfterByteRange != null) {
            registerMediaSegment(
                nextUriAfterByteRange!!,
                pendingByteRange,
                pendingExtinf,
                cursor,
            )
        }
        // The total only grows, so indexing a shorter playlist later never reduces it.
        if (cursor[0] > totalDurationSec) {
            totalDurationSec = cursor[0]
        }
    }

    /**
     * Every pass must use this same rule, so the id chosen at rewrite time matches the cache file
     * name the download and local-playlist code look for.
     */
    private fun resourceIdForSegment(absolute: String, byteRange: HlsByteRangeSpec?): String =
        byteRange?.let { hashResourceWithByteRange(absolute, it) }
            ?: hashResource(absolute)

    /**
     * Registers the URL and range for serving only; no time span is added, because rewriteM3u8 has
     * already run indexSegmentTimeline for the timeline.
     */
    private fun ensureResourceRegistered(
        absolute: String,
        byteRange: HlsByteRangeSpec?,
    ): String {
        val resourceId = resourceIdForSegment(absolute, byteRange)
        resourceMap[resourceId] = absolute
        if (byteRange != null) {
            resourceByteRange[resourceId] = byteRange
        }
        return resourceId
    }

    /**
     * Queues a download, then checks for the cache file every 40 ms until the deadline. A failed
     * download does not end the wait early, so failure costs the full timeout. The result is false
     * on shutdown or interrupt, and a last check runs at the deadline.
     */
    private fun waitForSegment(resourceId: String, timeoutMs: Long): Boolean {
        if (shutdownFlag.get()) return false
        if (isSegmentCached(resourceId)) return true
        downloadSegmentAsync(resourceId)
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (shutdownFlag.get()) return false
            if (isSegmentCached(resourceId)) return true
            try {
                Thread.sleep(40)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                return false
            }
        }
        return isSegmentCached(resourceId)
    }

    /**
     * Playlist URLs are never downloaded here. URLs that isQuarkByteRangeMediaUrl accepts are
     * skipped when no range is stored, since serving them without a range throws. Failures return
     * false and are logged unless they come from shutdown.
     */
    private fun ensureSegmentDownloaded(resourceId: String): Boolean {
        if (shutdownFlag.get()) return false
        if (isSegmentCached(resourceId)) {
            downloadedSegmentIds.add(resourceId)
            return true
        }
        val upstreamUrl = resourceMap[resourceId] ?: return false
        if (isHlsPlaylistResourceUrl(upstreamUrl)) return false
        if (isQuarkByteRangeMediaUrl(upstreamUrl) && !resourceByteRange.containsKey(resourceId)) return false
        return try {
            fetchAndCacheBinary(upstreamUrl, resourceId)
            downloadedSegmentIds.add(resourceId)
            true
        } catch (error: Exception) {
            if (!shutdownFlag.get() && error.message?.contains("session shutdown") != true) {
                android.util.Log.w(
                    "VideoStreamProxyHls",
                    "ensureSegmentDownloaded failed id=$resourceId",
                    error,
                )
            }
            false
        }
    }

    /**
     * A file counts as cached only if it exists with non-zero length. Writes go to a differently
     * named .part file and are renamed in, so a partial write never matches this name.
     */
    private fun isSegmentCached(resourceId: String): Boolean {
        val file = segmentCacheFile(resourceId)
        return file.exists() && file.length() > 0L
    }

    private fun readCachedBytes(resourceId: String): ByteArray? {
        val file = segmentCacheFile(resourceId)
        if (!file.exists() || file.length() <= 0L) return null
        return file.readBytes()
    }

    private fun segmentCacheFile(resourceId: String): File = File(segmentCacheDir, resourceId)

    /**
     * Builds a playlist from the first run of consecutive cached segments, each pointing at its
     * file: URI, and stops at the first uncached segment after the run. Tag lines are copied only
     * once a cached segment has been written; before that, only the latest EXTINF is kept and
     * re-emitted in front of the first cached URI. For example, with segments A uncached, B and C
     * cached and D uncached, only B and C are listed. The result is false when no segment is
     * cached.
     */
    private fun writeLocalPlaylist(content: String, baseUrl: String): Boolean {
        val builder = StringBuilder("")
        val durationTagPattern = Pattern.compile("#EXTINF:([\\d.]+)", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
        var lastSegmentWasCached = false
        var pendingExtinf: Double? = null
        val lastByteRangeOffset = longArrayOf(0L)
        var pendingByteRange: HlsByteRangeSpec? = null
        for (rawLine in content.lines()) {
            val line = rawLine.trimEnd('\r').trim()
            if (line.isEmpty()) continue
            val durationMatcher = durationTagPattern.matcher(line)
            if (durationMatcher.find()) {
                pendingExtinf = durationMatcher.group(1).toDoubleOrNull()
                if (lastSegmentWasCached) {
                    builder.append(rawLine).append('\n')
                    pendingExtinf = null
                }
                continue
            }
            // A cached file holds just its segment's bytes, so the range tag is not copied.
            val byteRange = parseByteRangeTag(line, lastByteRangeOffset)
            if (byteRange != null) {
                pendingByteRange = byteRange
                continue
            }
            if (line.startsWith("#")) {
                if (lastSegmentWasCached) {
                    builder.append(rawLine).append('\n')
                }
                continue
            }
            val absolute = resolveAbsoluteUrl(baseUrl, line)
            val resourceId = resourceIdForSegment(absolute, pendingByteRange)
            pendingByteRange = null
            if (isSegmentCached(resourceId)) {
                lastSegmentWasCached = true
                pendingExtinf?.let {
                    builder.append("#EXTINF:$it,\n")
                    pendingExtinf = null
                }
                builder.append(segmentCacheFile(resourceId).toURI().toString()).append('\n')
            } else if (lastSegmentWasCached) {
                break
            }
        }
        if (!lastSegmentWasCached) return false
        segmentCacheDir.mkdirs()
        localPlaylistFile.writeText(builder.toString(), Charsets.UTF_8)
        return localPlaylistFile.exists()
    }

    /**
     * Queues every timeline segment overlapping the window; duplicates and cached segments are
     * filtered in downloadSegmentAsync.
     */
    private fun scheduleSegmentDownloads(currentTimeSec: Double, endSec: Double) {
        if (shutdownFlag.get()) return
        val segments = segmentsInRange(currentTimeSec, endSec)
        for (segment in segments) {
            downloadSegmentAsync(segment.resourceId)
        }
    }

    /**
     * Half-open overlap test: with the window [10,20), a span [6,12) is included and [20,26) is
     * not, because its start is not below 20.
     */
    private fun segmentsInRange(startSec: Double, endSec: Double): List<HlsSegmentTimeline> =
        segmentTimeline.values
            .filter { it.endSec > startSec && it.startSec < endSec }
            .sortedBy { it.startSec }

    /**
     * A cached id, or any id after shutdown, is just marked downloaded. The inflight set's add
     * result keeps the same id from being queued twice while it is pending.
     */
    private fun downloadSegmentAsync(resourceId: String) {
        if (shutdownFlag.get() || isSegmentCached(resourceId)) {
            downloadedSegmentIds.add(resourceId)
            return
        }
        if (!inflightDownloads.add(resourceId)) return
        downloadExecutor.execute(SegmentDownloadTask(resourceId))
    }

    /**
     * First re-indexes the timeline, then copies the playlist line by line. Blank lines and EXTINF
     * lines are kept, BYTERANGE tags become "length@0", MAP and KEY tags have their URI replaced,
     * and each URI line becomes proxyBase plus its id. For example, "#EXT-X-BYTERANGE:1000@5000"
     * is written as "1000@0", and its id is later fetched with "bytes=5000-5999".
     */
    private fun rewriteM3u8(content: String, baseUrl: String): String {
        indexSegmentTimeline(content, baseUrl)
        val proxyBase = proxyBaseUrl()
        val normalized = content.uppercase(Locale.US)
        val shouldTrackSegmentIds = normalized.contains("")
        var nextSegmentIsPlaylist = false
        val lastByteRangeOffset = longArrayOf(0L)
        var pendingByteRange: HlsByteRangeSpec? = null
        var pendingByteRangeUri: String? = null
        var pendingExtinf: Double? = null
        val lines = StringBuilder()
        val durationTagPattern = Pattern.compile("#EXTINF:([\\d.]+)", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
        // Handles a range tag that has no URI line of its own: it registers the previous URI with
        // that range and writes EXTINF (if pending), a "length@0" tag and the proxy URL. It runs
        // at each EXTINF and once at the end, and does nothing unless a range tag has appeared
        // since the last URI.
        fun flushByteRangeEntry() {
            val uri = pendingByteRangeUri ?: return
            val byteRange = pendingByteRange ?: return
            val resourceId = ensureResourceRegistered(uri, byteRange)
            val duration = pendingExtinf
            if (duration != null) {
                lines.append("#EXTINF:$duration,\n")
            }
            lines.append("#EXT-X-BYTERANGE:${byteRange.length}@0\n")
            lines.append("$proxyBase$resourceId\n")
            pendingByteRange = null
        }
        content.lines().forEach { rawLine ->
            val line = rawLine.trimEnd('\r')
            val trimmed = line.trim()
            if (trimmed.isEmpty()) {
                lines.append('\n')
                return@forEach
            }
            val durationMatcher = durationTagPattern.matcher(trimmed)
            if (durationMatcher.find()) {
                flushByteRangeEntry()
                pendingExtinf = durationMatcher.group(1).toDoubleOrNull()
                lines.append(line).append('\n')
                return@forEach
            }
            val byteRange = parseByteRangeTag(trimmed, lastByteRangeOffset)
            if (byteRange != null) {
                // The proxy serves the range alone as its resource, so the tag points at its start.
                lines.append("#EXT-X-BYTERANGE:${byteRange.length}@0\n")
                pendingByteRange = byteRange
                return@forEach
            }
            if (trimmed.startsWith("#")) {
                if (trimmed.uppercase(Locale.US).startsWith("")) {
                    nextSegmentIsPlaylist = true
                }
                if (trimmed.uppercase(Locale.US).startsWith("")) {
                    lines.append(rewriteMapLine(trimmed, baseUrl, proxyBase)).append('\n')
                } else if (trimmed.uppercase(Locale.US).startsWith("")) {
                    lines.append(rewriteKeyLine(trimmed, baseUrl, proxyBase)).append('\n')
                } else {
                    lines.append(line).append('\n')
                }
                return@forEach
            }
            val absolute = resolveAbsoluteUrl(baseUrl, trimmed)
            pendingByteRangeUri = absolute
            val resourceId = ensureResourceRegistered(absolute, pendingByteRange)
            // Only the URI right after a flagged tag is recorded as a playlist, and only when
            // shouldTrackSegmentIds is set.
            if (shouldTrackSegmentIds && nextSegmentIsPlaylist) {
                playlistResourceIds.add(resourceId)
                nextSegmentIsPlaylist = false
            }
            lines.append("$proxyBase$resourceId\n")
            pendingByteRange = null
            pendingExtinf = null
        }
        flushByteRangeEntry()
        return lines.toString()
    }

    private fun playlistMapHasByteRange(content: String): Boolean =
        Pattern.compile("#EXT-X-MAP:[^\\n]*BYTERANGE=", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
            .matcher(content)
            .find()

    private fun countByteRangeTags(content: String): Int =
        content.lines().count { line ->
            line.trim().uppercase(Locale.US).startsWith("#EXT-X-BYTERANGE:")
        }

    /**
     * Logging only: it compares BYTERANGE tag counts and MAP BYTERANGE attributes between input
     * and output, and warns when the output has fewer.
     */
    private fun logHlsRewriteDiagnostics(baseUrl: String, input: String, rewritten: String) {
        val inBr = countByteRangeTags(input)
        val outBr = countByteRangeTags(rewritten)
        val uriLines = Regex("").findAll(rewritten).count()
        val byteRangeSample = resourceByteRange.entries.take(3).joinToString(",") { (id, spec) ->
            "${id.take(8)}:${spec.offset}-${spec.offset + spec.length - 1}"
        }
        android.util.Log.i(
            "[HlsProxyDiag]",
            "rewrite session=$sessionId base=${baseUrl.take(100)} inByteRangeTags=$inBr outByteRangeTags=$outBr" +
                "${playlistMapHasByteRange(input)} mapBrOut=${playlistMapHasByteRange(rewritten)} " +
                "segmentUris=$uriLines registry=${resourceMap.size} withByteRange=${resourceByteRange.size} " +
                "sample=[$byteRangeSample]",
        )
        if (inBr > 0 && outBr < inBr) {
            android.util.Log.w(
                "[HlsProxyDiag]",
                "rewrite WARN session=$sessionId BYTERANGE tags dropped in=$inBr out=$outBr",
            )
        }
        if (playlistMapHasByteRange(input) && !playlistMapHasByteRange(rewritten)) {
            android.util.Log.w(
                "[HlsProxyDiag]",
                "rewrite WARN session=$sessionId EXT-X-MAP BYTERANGE stripped",
            )
        }
        if (inBr == 0 && uriLines > 0) {
            val firstSeg = input.lines().map { it.trim() }.firstOrNull { it.isNotEmpty() && !it.startsWith("#") }.orEmpty()
            val tsLike = firstSeg.lowercase(Locale.US).contains("")
            android.util.Log.i(
                "[HlsProxyDiag]",
                "rewrite hint session=$sessionId noByteRangeTags segments=$uriLines tsLike=$tsLike sampleLine=${firstSeg.take(96)}",
            )
        }
    }

    /**
     * Replaces the URI attribute with the proxy URL for the registered id; other attributes,
     * BYTERANGE included, stay in the line as written. A line without a URI attribute is returned
     * unchanged.
     */
    private fun rewriteMapLine(line: String, baseUrl: String, proxyBase: String): String {
        val resourceId = registerMapResource(line, baseUrl) ?: return line
        return line.replace(
            Pattern.compile("URI=\"([^\"]+)\"", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).toRegex(),
            """URI="$proxyBase$resourceId"""",
        )
    }

    /**
     * Key URIs are registered by URL alone, with no range, and served through the binary path like
     * any other resource.
     */
    private fun rewriteKeyLine(line: String, baseUrl: String, proxyBase: String): String {
        val matcher = Pattern.compile("URI=\"([^\"]+)\"", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(line)
        if (!matcher.find()) return line
        val uri = matcher.group(1)
        val absolute = resolveAbsoluteUrl(baseUrl, uri)
        val resourceId = hashResource(absolute)
        resourceMap[resourceId] = absolute
        return line.replace(matcher.group(), """URI="$proxyBase$resourceId"""")
    }

    /**
     * Reads a BYTERANGE="length@offset" attribute, with the offset defaulting to 0, so
     * BYTERANGE="720" gives (0, 720). A matching range changes the id and is stored so fetches
     * send it as a Range header; a line without a URI attribute gives null.
     */
    private fun registerMapResource(line: String, baseUrl: String): String? {
        val matcher = Pattern.compile("URI=\"([^\"]+)\"", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(line)
        if (!matcher.find()) return null
        val absolute = resolveAbsoluteUrl(baseUrl, matcher.group(1))
        var byteRange: HlsByteRangeSpec? = null
        val byteRangeMatcher = Pattern.compile(
            """BYTERANGE="(\d+)(?:@(\d+))?"""",
            Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE,
        )
            .matcher(line)
        if (byteRangeMatcher.find()) {
            val length = byteRangeMatcher.group(1).toLongOrNull()
            if (length != null) {
                val offset = byteRangeMatcher.group(2)?.toLongOrNull() ?: 0L
                byteRange = HlsByteRangeSpec(offset, length)
            }
        }
        val resourceId = if (byteRange != null) {
            hashResourceWithByteRange(absolute, byteRange)
        } else {
            hashResource(absolute)
        }
        if (byteRange != null) {
            resourceByteRange[resourceId] = byteRange
        }
        resourceMap[resourceId] = absolute
        return resourceId
    }

}


private const val HLS_TAG = "VideoStreamProxyHls"
private const val HLS_DIAG_TAG = "[HlsProxyDiag]"

/** 网盘媒体域名匹配 */
private val HLS_CLOUD_MEDIA_HOST_PATTERN =
    Regex("alipan|aliyundrive|aliyuncs|drive\\.quark|quark\\.cn|115\\.com|123pan|189\\.cn|ctfile|lanzou")

/**
 * Matches ".m3u8" anywhere, the word m3u8 bounded by separators (for example "?type=m3u8&x=1"), a
 * trailing "__s" or any "__sha1".
 */
fun isHlsStreamUrl(url: String): Boolean {
    val lower = url.lowercase(Locale.US)
    if (lower.contains(".m3u8")) return true
    if ("(^|[/.?&])m3u8([/?&=.]|$)".toRegex().containsMatchIn(lower)) return true
    return lower.endsWith("__s") || lower.contains("__sha1")
}

/**
 * Stricter than isHlsStreamUrl for "__sha1" URLs: a "/media-" path followed by 8 or more hex
 * digits is treated as a segment, while "/media" followed by "/", "?", "#" or the end is treated
 * as a playlist.
 */
fun isHlsPlaylistResourceUrl(url: String): Boolean {
    val lower = url.lowercase(Locale.US)
    if (lower.contains(".m3u8")) return true
    if ("(^|[/.?&])m3u8([/?&=.]|$)".toRegex().containsMatchIn(lower)) return true
    if (lower.endsWith("__s")) return true
    if (lower.contains("__sha1") &&
        "/media-[0-9a-f]{8,}".toRegex().containsMatchIn(lower)
    ) {
        return false
    }
    if (lower.contains("__sha1") &&
        "/media([/?#]|$)".toRegex().containsMatchIn(lower)
    ) {
        return true
    }
    return false
}

internal fun isCloudDriveMediaUrl(url: String): Boolean {
    // The pattern is searched across the whole lowercased URL, so a matching word in the path or
    // query also counts.
    val host = url.lowercase(Locale.US)
    return HLS_CLOUD_MEDIA_HOST_PATTERN.containsMatchIn(host)
}

private fun isQuarkDriveUrl(url: String): Boolean =
    url.lowercase(Locale.US).contains("drive.quark.cn")

/** 夸克网盘分片命名：media-{视频码}-{序号}.ts */
internal fun isQuarkTsSegmentUrl(url: String): Boolean =
    url.contains("/media-[0-9a-f]+-\\d+\\.ts".toRegex(RegexOption.IGNORE_CASE))

/**
 * Path part of the playlist URL; an unparsable URL or an empty path gives null.
 */
private fun quarkPlaylistPathForOssProcess(playlistUrl: String): String? {
    return try {
        URI(playlistUrl).path?.takeIf { it.isNotEmpty() }
    } catch (_: Exception) {
        null
    }
}

/** x-oss-process 值：if_status_eq_404{hls/ts,from_<播放列表路径的 Base64>} */
private fun quarkOssTsProcessValue(playlistPath: String): String {
    // NO_WRAP keeps line breaks out of the Base64 text, since it goes into a single query value.
    val fromB64 = Base64.encodeToString(playlistPath.toByteArray(), Base64.NO_WRAP)
    return "if_status_eq_404{hls/ts,from_$fromB64}"
}

/**
 * Appends the x-oss-process parameter only to URLs that pass both the host and segment-name checks
 * and do not already carry one, joining with "&" when a query already exists and "?" otherwise.
 */
private fun appendQuarkTsOssProcessIfNeeded(mediaUrl: String, playlistUrl: String): String {
    if (!isQuarkDriveUrl(mediaUrl) || !isQuarkTsSegmentUrl(mediaUrl)) return mediaUrl
    if (mediaUrl.lowercase(Locale.US).contains("x-oss-process=")) return mediaUrl
    val playlistPath = quarkPlaylistPathForOssProcess(playlistUrl) ?: return mediaUrl
    val processValue = quarkOssTsProcessValue(playlistPath)
    return mediaUrl + (if (mediaUrl.contains("?")) "&" else "?") +
        "x-oss-process=" + processValue
}

/** 夸克 byte-range 分片 URL：drive.quark.cn 下不带 .ts / .m4s 的 /media-{hex} */
internal fun isQuarkByteRangeMediaUrl(url: String): Boolean {
    val lower = url.lowercase(Locale.US)
    if (!lower.contains("drive.quark.cn")) return false
    if (lower.contains(".ts") || lower.contains(".m4s")) return false
    return "/media-[0-9a-f]+([/?#]|$)".toRegex().containsMatchIn(lower)
}

/** 上游请求默认 UA */
private const val HLS_DEFAULT_UPSTREAM_UA = "okhttp/4.12.0"

/** 查询串按原样保留，仅将 `{`、`}` 转义后交给 OkHttp */
internal fun parseUpstreamHttpUrl(upstreamUrl: String): HttpUrl {
    // The query is handed to encodedQuery as written, so existing percent-escapes are kept; only
    // the braces are escaped, turning "a={x}" into "a=%7Bx%7D".
    val idx = upstreamUrl.indexOf('?')
    if (idx < 0) {
        return upstreamUrl.toHttpUrlOrNull()
            ?: throw IllegalArgumentException("invalid upstream url: $upstreamUrl")
    }
    val base = upstreamUrl.substring(0, idx).toHttpUrlOrNull()
        ?: throw IllegalArgumentException("invalid upstream url base: ${upstreamUrl.substring(0, idx)}")
    val rawQuery = upstreamUrl.substring(idx + 1)
    val safeRawQuery = rawQuery
        .replace("{", "%7B")
        .replace("}", "%7D")
    return base.newBuilder().encodedQuery(safeRawQuery).build()
}

private fun hlsHostOfUrl(url: String): String? =
    runCatching { URI(url).host?.lowercase(Locale.US) }.getOrNull()

private fun hlsHostOfHeaderValue(value: String): String? {
    val trimmed = value.trim()
    if (trimmed.isEmpty()) return null
    val withScheme = if (trimmed.startsWith("http", ignoreCase = true)) {
        trimmed
    } else {
        "https://$trimmed"
    }
    return runCatching { URI(withScheme).host?.lowercase(Locale.US) }.getOrNull()
}

/**
 * Hosts are related when equal or when one ends with "." plus the other: "cdn.x.y" and "x.y" are
 * related, while "notx.y" and "x.y" are not.
 */
private fun hlsHostsRelated(mediaHost: String?, headerHost: String?): Boolean {
    if (mediaHost == null || headerHost == null) return false
    if (mediaHost == headerHost) return true
    return mediaHost.endsWith(".$headerHost") || headerHost.endsWith(".$mediaHost")
}

/**
 * The second header set fetchBinary tries. It has a fixed User-Agent, Accept and identity
 * encoding, Referer and Origin chosen by URL family, and the cookie from `source`, found only
 * under the exact keys "Cookie" or "cookie".
 */
internal fun hlsCloudMinimalHeaders(
    originUrl: String,
    source: Map<String, String> = emptyMap(),
): Map<String, String> {
    val headers = linkedMapOf(
        "User-Agent" to HLS_DEFAULT_UPSTREAM_UA,
        "Accept" to "*/*",
        "Accept-Encoding" to "identity",
    )
    val urlLower = originUrl.lowercase(Locale.US)
    val isQuark = urlLower.contains("quark.cn") || urlLower.contains("drive.quark")
    when {
        isQuark -> {
            headers["Referer"] = "https://pan.quark.cn/"
            headers["Origin"] = "https://pan.quark.cn"
        }
        isCloudDriveMediaUrl(originUrl) -> {
            headers["Referer"] = "https://www.alipan.com/"
            headers["Origin"] = "https://www.alipan.com"
        }
    }
    val cookie = source["Cookie"]?.takeIf { it.isNotBlank() }
        ?: source["cookie"]?.takeIf { it.isNotBlank() }
    cookie?.let { headers["Cookie"] = it }
    return headers
}

private fun shouldPreserveClientUserAgent(mediaHost: String?): Boolean {
    if (mediaHost == null) return false
    return HLS_CLOUD_MEDIA_HOST_PATTERN.containsMatchIn(mediaHost)
}

/**
 * True for values that start with "bytes=0-", compared after trimming and lowercasing; null or
 * blank gives false.
 */
internal fun isOpenEndedClientRange(rangeHeader: String?): Boolean {
    val s = rangeHeader?.trim().orEmpty()
    if (s.isEmpty()) return false
    val lower = s.lowercase(Locale.US)
    return lower == "bytes=0-" || lower.startsWith("bytes=0-")
}

/**
 * The first substring match wins, so the order of these checks decides the type when a URL
 * contains several extensions.
 */
internal fun guessContentType(url: String): String {
    val lower = url.lowercase(Locale.US)
    return when {
        lower.contains(".m3u8") -> "application/vnd.apple.mpegurl"
        lower.contains(".ts") -> "video/mp2t"
        lower.contains(".mp4") || lower.contains(".m4s") -> "video/mp4"
        lower.contains(".aac") -> "audio/aac"
        lower.contains(".mp3") -> "audio/mpeg"
        else -> "application/octet-stream"
    }
}

/**
 * Takes the first 12 bytes of SHA-256 as 24 lowercase hex characters. The same input always gives
 * the same id, which is used both as a URL path part and as a cache file name.
 */
internal fun hashResource(url: String): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
    return bytes.take(12).joinToString("") { "%02x".format(it) }
}

/**
 * The range text is added to the hashed input, so each span of one file gets its own id.
 */
internal fun hashResourceWithByteRange(url: String, byteRange: HlsByteRangeSpec): String {
    val combined = "$url@byteRange:${byteRange.offset}+${byteRange.length}"
    return hashResource(combined)
}

/**
 * Filters client headers for upstream use. Blank values, sec-ch-ua*, sec-fetch-*, the blocked
 * names and (for stream URLs) Accept-Language are dropped. A client User-Agent is kept only for
 * cloud-drive hosts or VLC-like values, otherwise the default is used. Origin and Referer are kept
 * only under the host rules below. Missing Referer/Origin, Accept, identity encoding for cloud
 * URLs and User-Agent are then filled in.
 */
fun prepareHlsUpstreamHeaders(
    originUrl: String,
    headers: Map<String, String>,
): Map<String, String> {
    val mediaHost = hlsHostOfUrl(originUrl)
    val prepared = LinkedHashMap<String, String>()
    val blockedNames = setOf("connection", "cache-control", "pragma", "host", "content-length", "range")
    val streamMode = isHlsStreamUrl(originUrl)
    val urlLower = originUrl.lowercase(Locale.US)
    val isQuarkMedia = urlLower.contains("quark.cn") || urlLower.contains("drive.quark")
    // The first family is excluded here so the two default Referer/Origin blocks below never both
    // apply.
    val isCloudMedia = isCloudDriveMediaUrl(originUrl) && !isQuarkMedia

    fun put(name: String, value: String) {
        prepared[name] = value
    }

    for ((name, rawValue) in headers) {
        if (rawValue.isBlank()) continue
        val lower = name.lowercase(Locale.US)
        if (lower.startsWith("sec-ch-ua") || lower.startsWith("sec-fetch-")) continue
        if (lower in blockedNames) continue
        if (streamMode && lower == "accept-language") continue
        when (lower) {
            "user-agent" -> {
                if (
                    shouldPreserveClientUserAgent(mediaHost) ||
                    rawValue.contains("VLC", ignoreCase = true) ||
                    rawValue.contains("LibVLC", ignoreCase = true)
                ) {
                    put(name, rawValue)
                } else {
                    put("User-Agent", HLS_DEFAULT_UPSTREAM_UA)
                }
            }
            "origin", "referer" -> {
                val headerHost = hlsHostOfHeaderValue(rawValue)
                when {
                    // The header is kept when its host is related to the media host, when the
                    // media URL is a cloud-drive URL, or for stream URLs whose header host matches
                    // the cloud pattern; otherwise it is dropped.
                    hlsHostsRelated(mediaHost, headerHost) || isCloudDriveMediaUrl(originUrl) ->
                        put(name, rawValue)
                    headerHost != null && streamMode &&
                        HLS_CLOUD_MEDIA_HOST_PATTERN.containsMatchIn(headerHost) ->
                        put(name, rawValue)
                }
            }
            else -> put(name, rawValue)
        }
    }

    when {
        isQuarkMedia -> {
            // If the filter left no Referer, the client's value is restored from the exact keys
            // "Referer" or "referer", and a fixed default is used only when both are blank or
            // absent.
            if (prepared.keys.none { it.equals("Referer", ignoreCase = true) }) {
                put(
                    "Referer",
                    headers["Referer"]?.takeIf { it.isNotBlank() }
                        ?: headers["referer"]?.takeIf { it.isNotBlank() }
                        ?: "https://pan.quark.cn/",
                )
            }
            if (prepared.keys.none { it.equals("Origin", ignoreCase = true) }) {
                put(
                    "Origin",
                    headers["Origin"]?.takeIf { it.isNotBlank() }
                        ?: headers["origin"]?.takeIf { it.isNotBlank() }
                        ?: "https://pan.quark.cn",
                )
            }
        }
        isCloudMedia -> {
            if (prepared.keys.none { it.equals("Referer", ignoreCase = true) }) {
                put(
                    "Referer",
                    headers["Referer"]?.takeIf { it.isNotBlank() }
                        ?: headers["referer"]?.takeIf { it.isNotBlank() }
                        ?: "https://www.alipan.com/",
                )
            }
            if (prepared.keys.none { it.equals("Origin", ignoreCase = true) }) {
                put(
                    "Origin",
                    headers["Origin"]?.takeIf { it.isNotBlank() }
                        ?: headers["origin"]?.takeIf { it.isNotBlank() }
                        ?: "https://www.alipan.com",
                )
            }
        }
    }

    if (prepared.keys.none { it.equals("Accept", ignoreCase = true) }) {
        put("Accept", "*/*")
    }
    if (isCloudDriveMediaUrl(originUrl)) {
        if (prepared.keys.none { it.equals("Accept-Encoding", ignoreCase = true) }) {
            put("Accept-Encoding", "identity")
        }
    }
    if (prepared.keys.none { it.equals("User-Agent", ignoreCase = true) }) {
        put("User-Agent", HLS_DEFAULT_UPSTREAM_UA)
    }

    return prepared
}

/**
 * Allows 120 s for reads and writes, since each segment body is read whole in one call.
 */
fun createHlsHttpClient(): OkHttpClient =
    OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

/**
 * Entry URL for a player: serve maps the trailing "/media" to the origin playlist. The host is
 * loopback unless LAN access is on and a LAN address is found.
 */
fun buildProxySessionUrl(
    port: Int,
    sessionId: String,
    lanAccessible: Boolean,
): String {
    val host = if (lanAccessible) {
        resolveLanHostAddress() ?: "127.0.0.1"
    } else {
        "127.0.0.1"
    }
    return "http://$host:$port/v/$sessionId/media"
}

/**
 * Returns the text between the first "?" and the following "#", or null when there is no "?".
 */
private fun rawQueryOfUrl(url: String): String? {
    val q = url.indexOf('?')
    if (q < 0) return null
    val end = url.indexOf('#', q + 1)
    return if (end >= 0) url.substring(q + 1, end) else url.substring(q + 1)
}

/**
 * Copies the playlist's query onto a reference that had none, placing it before any fragment. For
 * example, base ".../list.m3u8?token=1" and relative "seg1.ts" give ".../seg1.ts?token=1". Nothing
 * changes if the relative part or the resolved URL already has a query.
 */
private fun inheritPlaylistQueryIfNeeded(
    resolved: String,
    baseUrl: String,
    relative: String,
): String {
    if (relative.contains("?")) return resolved
    val baseQuery = rawQueryOfUrl(baseUrl)?.takeIf { it.isNotEmpty() } ?: return resolved
    if (resolved.contains("?")) return resolved
    val hash = resolved.indexOf('#')
    return if (hash >= 0) {
        resolved.substring(0, hash) + "?$baseQuery" + resolved.substring(hash)
    } else {
        "$resolved?$baseQuery"
    }
}

/**
 * Absolute references pass through with only the process parameter added. Relative ones with a
 * query are joined by hand so the query stays verbatim; others use java.net.URL, falling back to
 * the manual join if that throws. All passes resolve lines through this function, which keeps
 * resource ids consistent between indexing, rewriting and local playlists.
 */
internal fun resolveAbsoluteUrl(baseUrl: String, relative: String): String {
    val trimmed = relative.trim()
    if (trimmed.startsWith("http://", ignoreCase = true) ||
        trimmed.startsWith("https://", ignoreCase = true)
    ) {
        return appendQuarkTsOssProcessIfNeeded(trimmed, baseUrl)
    }
    val resolved = if (trimmed.contains("?")) {
        resolveAbsoluteUrlWithQuery(baseUrl, trimmed)
    } else {
        try {
            URL(URL(baseUrl), trimmed).toString()
        } catch (e: Exception) {
            Log.w(HLS_TAG, "resolveAbsoluteUrl fallback base=$baseUrl rel=$trimmed", e)
            resolveAbsoluteUrlWithQuery(baseUrl, trimmed)
        }
    }
    val withInheritedQuery = inheritPlaylistQueryIfNeeded(resolved, baseUrl, trimmed)
    return appendQuarkTsOssProcessIfNeeded(withInheritedQuery, baseUrl)
}

private fun hlsOriginOfUrl(url: String): String? {
    return try {
        val u = URI(url)
        // URI reports a missing port as -1, so only an explicit port is added to the origin.
        val port = if (u.port > 0) ":${u.port}" else ""
        "${u.scheme}://${u.host}$port"
    } catch (_: Exception) {
        null
    }
}

/** 按 base 所在目录拼接相对路径，查询串原样保留 */
private fun resolveAbsoluteUrlWithQuery(baseUrl: String, relative: String): String {
    val origin = hlsOriginOfUrl(baseUrl) ?: return relative
    if (relative.startsWith("/")) return origin + relative
    val hashIdx = relative.indexOf('?')
    val pathOnly = if (hashIdx >= 0) relative.substring(0, hashIdx) else relative
    val query = if (hashIdx >= 0) relative.substring(hashIdx + 1) else null
    val basePath = try {
        URI(baseUrl).path ?: "/"
    } catch (_: Exception) {
        "/"
    }
    val baseDir = if (basePath.endsWith("/")) {
        basePath
    } else {
        basePath.substring(0, basePath.lastIndexOf('/') + 1)
    }
    val resolvedPath = baseDir + pathOnly
    return if (query.isNullOrEmpty()) {
        "$origin$resolvedPath"
    } else {
        "$origin$resolvedPath?$query"
    }
}

/**
 * Returns the first IPv4 address, in enumeration order, on an interface that is up and not
 * loopback, skipping link-local 169.254.x addresses. No match or an enumeration error gives null.
 */
fun resolveLanHostAddress(): String? {
    return try {
        val interfaces = java.net.NetworkInterface.getNetworkInterfaces()
        while (interfaces.hasMoreElements()) {
            val nif = interfaces.nextElement()
            if (!nif.isUp || nif.isLoopback) continue
            val addrs = nif.inetAddresses
            while (addrs.hasMoreElements()) {
                val addr = addrs.nextElement()
                if (addr is Inet4Address && !addr.isLoopbackAddress) {
                    val host = addr.hostAddress?.takeIf { it.isNotBlank() && !it.startsWith("169.254.") }
                    if (host != null) return host
                }
            }
        }
        null
    } catch (e: Exception) {
        Log.w(HLS_TAG, "resolveLanHostAddress failed", e)
        null
    }
}

/**
 * "length@offset" is used as given and moves nextOffset to offset+length; a bare "length" starts
 * at nextOffset and advances it. For example, "1000@200" gives (200,1000) with next 1200, and a
 * following "500" gives (1200,500) with next 1700. Unparsable numbers give null and leave
 * nextOffset unchanged.
 */
internal fun parseByteRangeTag(
    line: String,
    nextOffset: LongArray,
): HlsByteRangeSpec? {
    val trimmed = line.trim()
    if (!trimmed.uppercase(Locale.US).startsWith("#EXT-X-BYTERANGE:")) return null
    val value = trimmed.removePrefix("#EXT-X-BYTERANGE:").trim()
    val at = value.indexOf('@')
    return if (at >= 0) {
        val length = value.substring(0, at).toLongOrNull() ?: return null
        val offset = value.substring(at + 1).toLongOrNull() ?: return null
        nextOffset[0] = offset + length
        HlsByteRangeSpec(offset, length)
    } else {
        val length = value.toLongOrNull() ?: return null
        val offset = nextOffset[0]
        nextOffset[0] = offset + length
        HlsByteRangeSpec(offset, length)
    }
}

internal fun formatByteRangeTag(spec: HlsByteRangeSpec): String =
    if (spec.offset > 0L) {
        "#EXT-X-BYTERANGE:${spec.length}@${spec.offset}\n"
    } else {
        "#EXT-X-BYTERANGE:${spec.length}\n"
    }

/**
 * HTTP ranges name an inclusive last byte, so offset 200 with length 1000 gives "bytes=200-1199".
 */
internal fun byteRangeHeader(spec: HlsByteRangeSpec): String {
    val end = spec.offset + spec.length - 1L
    return "bytes=${spec.offset}-$end"
}

/**
 * Writes a status line, the extra headers in map order, a Content-Length unless HEAD, and
 * "Connection: close", then the body when it is non-empty and the request is not HEAD. The stream
 * is flushed but the socket is left open for the caller.
 */
internal fun writeHlsHttpResponse(
    socket: Socket,
    code: Int,
    message: String,
    body: ByteArray,
    extraHeaders: Map<String, String> = emptyMap(),
    headOnly: Boolean = false,
) {
    val output = socket.getOutputStream()
    val sb = StringBuilder()
    sb.append("HTTP/1.1 $code $message\r\n")
    for ((k, v) in extraHeaders) {
        sb.append("$k: $v\r\n")
    }
    if (!headOnly) {
        sb.append("Content-Length: ${body.size}\r\n")
    }
    sb.append("Connection: close\r\n\r\n")
    output.write(sb.toString().toByteArray())
    if (!headOnly && body.isNotEmpty()) {
        output.write(body)
    }
    output.flush()
}
