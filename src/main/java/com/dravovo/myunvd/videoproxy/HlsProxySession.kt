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
    data class HlsBinaryFetchResult(
        val body: ByteArray,
        val statusCode: Int,
        val contentRange: String?,
    )

    private val resourceMap = ConcurrentHashMap<String, String>()
    private val resourceByteRange = ConcurrentHashMap<String, HlsByteRangeSpec>()
    private val playlistResourceIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val segmentTimeline = ConcurrentHashMap<String, HlsSegmentTimeline>()
    private val downloadedSegmentIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val cachedSegmentIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val inflightDownloads: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** 进行中的上游请求，shutdown 时统一取消。 */
    private val inflightCalls: MutableSet<Call> = ConcurrentHashMap.newKeySet()
    private val segmentCacheDir = File(cacheRootDir, sessionId)
    private val localPlaylistFile = File(segmentCacheDir, "local.m3u8")

    @Volatile
    private var activeMediaPlaylistUrl: String? = null

    @Volatile
    private var activeMediaPlaylistContent: String? = null

    @Volatile
    private var totalDurationSec: Double = 0.0

    private val downloadExecutor: ExecutorService =
        Executors.newFixedThreadPool(Math.max(1, Math.min(8, concurrentWorkers)))

    private val shutdownFlag = AtomicBoolean(false)
    /** guarded by [downloadStatsLock] */
    @Volatile
    private var downloadedBytesTotal: Long = 0L
    @Volatile
    private var downloadSpeedBytesPerSec: Double = 0.0
    private var lastDownloadSpeedSampleBytes: Long = 0L
    private var lastDownloadSpeedSampleMs: Long = 0L
    private val downloadStatsLock = Any()

    /** 后台下载单个分片，结束后移出 inflightDownloads。 */
    private inner class SessionTask(private val segResourceId: String) : Runnable {
        override fun run() {
            try {
                ensureSegmentDownloaded(segResourceId)
            } finally {
                inflightDownloads.remove(segResourceId)
            }
        }
    }

    fun warmUp() {
        val content = fetchText(originUrl)
        if (!bodyContainsExtm3u(content)) {
            throw IllegalStateException("HLS probe: not a valid m3u8")
        }
        indexOriginPlaylists(content, originUrl)
    }

    private fun bodyContainsExtm3u(content: String): Boolean = content.contains("", ignoreCase = true)

    fun hasCachedPlaybackAt(positionSec: Double, aheadSec: Double): Boolean {
        if (cachedSegmentIds.size < 3) return false
        val anchor = findAnchorSegment(positionSec) ?: return false
        val endSec = (totalDurationSec.takeIf { it > 0.0 } ?: (positionSec + aheadSec)).coerceAtMost(positionSec + aheadSec)
        val wanted = segmentsInRange(anchor.startSec, endSec).take(3)
        if (wanted.isEmpty()) return false
        return wanted.all { isSegmentCached(it.resourceId) }
    }

    fun localPlaybackFileUri(): String? {
        if (cachedSegmentIds.size < 3) return null
        val playlistUrl = activeMediaPlaylistUrl ?: return null
        val content = activeMediaPlaylistContent ?: return null
        if (!writeLocalPlaylist(content, playlistUrl)) return null
        return "file://${localPlaylistFile.absolutePath}"
    }

    fun prefetchForPlayback(position01: Double, aheadSec: Double, durationSec: Double) {
        if (shutdownFlag.get()) return
        if (durationSec <= 0.1 || segmentTimeline.isEmpty()) return
        val currentTime = (position01.coerceIn(0.0, 1.0) * durationSec).coerceAtLeast(0.0)
        val endSec = (totalDurationSec.takeIf { it > 0.0 } ?: durationSec).coerceAtMost(currentTime + aheadSec)
        scheduleSegmentDownloads(currentTime, endSec)
    }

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
        val anchorTimeoutMs = (timeoutSec * 1000).toLong().coerceIn(5_000L, 30_000L)
        if (!waitForSegment(anchor.resourceId, anchorTimeoutMs)) return false
        val endSec = (totalDurationSec.takeIf { it > 0.0 } ?: durationSec)
            .coerceAtMost(currentTime + aheadSec)
        val wanted = segmentsInRange(currentTime, endSec).take(3)
        if (wanted.isEmpty()) return true
        val extraWaitMs = 2_000L
        for (segment in wanted) {
            if (isSegmentCached(segment.resourceId)) continue
            if (!waitForSegment(segment.resourceId, extraWaitMs)) return false
        }
        return true
    }

    fun bufferProgressStats(): Map<String, Any?> {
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
            val (body, statusCode, contentRange) = when {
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
                        cached != null ->
                            Triple(cached, 200, null)

                        storedByteRange != null -> {
                            val fetched = fetchBinary(upstreamUrl, byteRangeHeader(storedByteRange))
                            if (fetched.body.isNotEmpty()) {
                                segmentCacheDir.mkdirs()
                                segmentCacheFile(resourceId).writeBytes(fetched.body)
                                cachedSegmentIds.add(resourceId)
                            }
                            Triple(fetched.body, 200, null)
                        }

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

                        hasClientRange -> {
                            val fetched = fetchBinary(upstreamUrl, clientRange)
                            Triple(fetched.body, fetched.statusCode, fetched.contentRange)
                        }

                        else -> {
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

            if (!headOnly && body.isNotEmpty() && !resourceId.isNullOrBlank()) {
                downloadedSegmentIds.add(resourceId)
            }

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

    private fun proxyBaseUrl(): String {
        val host = if (lanAccessible) resolveLanHostAddress() ?: "" else ""
        return "http://$host:$port$sessionId"
    }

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
        throw last403 ?: IllegalStateException("fetch binary failed for $url")
    }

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
                if (shutdownFlag.get() || call.isCanceled()) {
                    throw IllegalStateException("session shutdown")
                }
                throw error
            }
        } finally {
            inflightCalls.remove(call)
        }
    }

    private fun fetchAndCacheBinary(url: String, resourceId: String): ByteArray {
        val storedRange = resourceByteRange[resourceId]
        val rangeHeader = storedRange?.let { byteRangeHeader(it) }
        val body = fetchBinary(url, rangeHeader).body
        if (body.isNotEmpty()) {
            segmentCacheDir.mkdirs()
            segmentCacheFile(resourceId).writeBytes(body)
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
        val resourceId = resourceIdForSegment(absolute, byteRange)
        if (byteRange != null) {
            resourceByteRange[resourceId] = byteRange
        }
        resourceMap[resourceId] = absolute
        if (duration != null && duration > 0) {
            val start = cursor[0]
            val end = start + duration
            segmentTimeline[resourceId] = HlsSegmentTimeline(resourceId, start, end)
            cursor[0] = end
        }
        return resourceId
    }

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

    private fun findAnchorSegment(positionSec: Double): HlsSegmentTimeline? {
        val sorted = segmentTimeline.values.sortedBy { it.startSec }
        return sorted.firstOrNull { it.startSec <= positionSec && it.endSec > positionSec }
            ?: sorted.firstOrNull { it.startSec >= positionSec }
    }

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
        if (pendingByteRange != null && nextUriAfterByteRange != null) {
            registerMediaSegment(
                nextUriAfterByteRange!!,
                pendingByteRange,
                pendingExtinf,
                cursor,
            )
        }
        if (cursor[0] > totalDurationSec) {
            totalDurationSec = cursor[0]
        }
    }

    private fun resourceIdForSegment(absolute: String, byteRange: HlsByteRangeSpec?): String =
        byteRange?.let { hashResourceWithByteRange(absolute, it) }
            ?: hashResource(absolute)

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

    private fun writeLocalPlaylist(content: String, baseUrl: String): Boolean {
        val builder = StringBuilder("")
        val durationTagPattern = Pattern.compile("#EXTINF:([\\d.]+)", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
        var lastSegmentWasCached = false
        var pendingExtinf: Double? = null
        for (rawLine in content.lines()) {
            val line = rawLine.trimEnd('\r').trim()
            if (line.isEmpty()) continue
            val durationMatcher = durationTagPattern.matcher(line)
            if (durationMatcher.find()) {
                pendingExtinf = durationMatcher.group(1).toDoubleOrNull()
                if (lastSegmentWasCached) {
                    builder.append(rawLine).append('\n')
                }
                continue
            }
            if (line.startsWith("#")) {
                if (lastSegmentWasCached) {
                    builder.append(rawLine).append('\n')
                }
                continue
            }
            val absolute = resolveAbsoluteUrl(baseUrl, line)
            val resourceId = hashResource(absolute)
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

    private fun scheduleSegmentDownloads(currentTimeSec: Double, endSec: Double) {
        if (shutdownFlag.get()) return
        val segments = segmentsInRange(currentTimeSec, endSec)
        for (segment in segments) {
            downloadSegmentAsync(segment.resourceId)
        }
    }

    private fun segmentsInRange(startSec: Double, endSec: Double): List<HlsSegmentTimeline> =
        segmentTimeline.values
            .filter { it.endSec > startSec && it.startSec < endSec }
            .sortedBy { it.startSec }

    private fun downloadSegmentAsync(resourceId: String) {
        if (shutdownFlag.get() || isSegmentCached(resourceId)) {
            downloadedSegmentIds.add(resourceId)
            return
        }
        if (!inflightDownloads.add(resourceId)) return
        downloadExecutor.execute(SessionTask(resourceId))
    }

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
        fun flushByteRangeEntry() {
            val uri = pendingByteRangeUri ?: return
            val byteRange = pendingByteRange ?: return
            val resourceId = ensureResourceRegistered(uri, byteRange)
            val duration = pendingExtinf
            if (duration != null) {
                lines.append("#EXTINF:$duration,\n")
            }
            lines.append(formatByteRangeTag(byteRange))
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
                lines.append(line).append('\n')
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

    private fun rewriteMapLine(line: String, baseUrl: String, proxyBase: String): String {
        val resourceId = registerMapResource(line, baseUrl) ?: return line
        return line.replace(
            Pattern.compile("URI=\"([^\"]+)\"", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).toRegex(),
            """URI="$proxyBase$resourceId"""",
        )
    }

    private fun rewriteKeyLine(line: String, baseUrl: String, proxyBase: String): String {
        val matcher = Pattern.compile("URI=\"([^\"]+)\"", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(line)
        if (!matcher.find()) return line
        val uri = matcher.group(1)
        val absolute = resolveAbsoluteUrl(baseUrl, uri)
        val resourceId = hashResource(absolute)
        resourceMap[resourceId] = absolute
        return line.replace(matcher.group(), """URI="$proxyBase$resourceId"""")
    }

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
