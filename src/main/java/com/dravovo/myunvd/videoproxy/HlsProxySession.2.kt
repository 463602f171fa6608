package com.dravovo.myunvd.videoproxy

import android.util.Base64
import android.util.Log
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import java.net.Inet4Address
import java.net.Socket
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit

private const val HLS_TAG = "VideoStreamProxyHls"
private const val HLS_DIAG_TAG = "[HlsProxyDiag]"

/** 网盘媒体域名匹配 */
private val HLS_CLOUD_MEDIA_HOST_PATTERN =
    Regex("alipan|aliyundrive|aliyuncs|drive\\.quark|quark\\.cn|115\\.com|123pan|189\\.cn|ctfile|lanzou")

fun isHlsStreamUrl(url: String): Boolean {
    val lower = url.lowercase(Locale.US)
    if (lower.contains(".m3u8")) return true
    // Also catches m3u8 as a path or query token without the dot, such as "?type=m3u8".
    if ("(^|[/.?&])m3u8([/?&=.]|$)".toRegex().containsMatchIn(lower)) return true
    return lower.endsWith("__s") || lower.contains("__sha1")
}

fun isHlsPlaylistResourceUrl(url: String): Boolean {
    val lower = url.lowercase(Locale.US)
    if (lower.contains(".m3u8")) return true
    if ("(^|[/.?&])m3u8([/?&=.]|$)".toRegex().containsMatchIn(lower)) return true
    if (lower.endsWith("__s")) return true
    // A __sha1 URL counts as a playlist only when the path is plain /media. The /media-{hex} form
    // is a segment.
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
    // This matches against the whole URL, path and query included, not just the host.
    val host = url.lowercase(Locale.US)
    return HLS_CLOUD_MEDIA_HOST_PATTERN.containsMatchIn(host)
}

private fun isQuarkDriveUrl(url: String): Boolean =
    url.lowercase(Locale.US).contains("drive.quark.cn")

/** 夸克网盘分片命名：media-{视频码}-{序号}.ts */
internal fun isQuarkTsSegmentUrl(url: String): Boolean =
    url.contains("/media-[0-9a-f]+-\\d+\\.ts".toRegex(RegexOption.IGNORE_CASE))

private fun quarkPlaylistPathForOssProcess(playlistUrl: String): String? {
    return try {
        URI(playlistUrl).path?.takeIf { it.isNotEmpty() }
    } catch (_: Exception) {
        null
    }
}

/** x-oss-process 值：if_status_eq_404{hls/ts,from_<播放列表路径的 Base64>} */
private fun quarkOssTsProcessValue(playlistPath: String): String {
    // NO_WRAP keeps line breaks out of the query value.
    val fromB64 = Base64.encodeToString(playlistPath.toByteArray(), Base64.NO_WRAP)
    return "if_status_eq_404{hls/ts,from_$fromB64}"
}

private fun appendQuarkTsOssProcessIfNeeded(mediaUrl: String, playlistUrl: String): String {
    // Only Quark .ts segments are changed. A URL that already has x-oss-process is left alone so
    // the parameter is never doubled.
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
    val idx = upstreamUrl.indexOf('?')
    if (idx < 0) {
        return upstreamUrl.toHttpUrlOrNull()
            ?: throw IllegalArgumentException("invalid upstream url: $upstreamUrl")
    }
    val base = upstreamUrl.substring(0, idx).toHttpUrlOrNull()
        ?: throw IllegalArgumentException("invalid upstream url base: ${upstreamUrl.substring(0, idx)}")
    val rawQuery = upstreamUrl.substring(idx + 1)
    // Only braces are escaped, because the x-oss-process value built below contains them. The rest
    // of the query reaches the upstream byte for byte.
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
    // A bare host gets a scheme so URI can extract it.
    val withScheme = if (trimmed.startsWith("http", ignoreCase = true)) {
        trimmed
    } else {
        "https://$trimmed"
    }
    return runCatching { URI(withScheme).host?.lowercase(Locale.US) }.getOrNull()
}

/**
 * Subdomains count either way: "a.b.com" and "b.com" are related. A null on either side is
 * unrelated.
 */
private fun hlsHostsRelated(mediaHost: String?, headerHost: String?): Boolean {
    if (mediaHost == null || headerHost == null) return false
    if (mediaHost == headerHost) return true
    return mediaHost.endsWith(".$headerHost") || headerHost.endsWith(".$mediaHost")
}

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
        // Quark is checked first because its URLs also match the general cloud pattern.
        isQuark -> {
            headers["Referer"] = "https://pan.quark.cn/"
            headers["Origin"] = "https://pan.quark.cn"
        }
        isCloudDriveMediaUrl(originUrl) -> {
            headers["Referer"] = "https://www.alipan.com/"
            headers["Origin"] = "https://www.alipan.com"
        }
    }
    // The exact "Cookie" key is tried before "cookie". Every other source header is ignored.
    val cookie = source["Cookie"]?.takeIf { it.isNotBlank() }
        ?: source["cookie"]?.takeIf { it.isNotBlank() }
    cookie?.let { headers["Cookie"] = it }
    return headers
}

private fun shouldPreserveClientUserAgent(mediaHost: String?): Boolean {
    if (mediaHost == null) return false
    return HLS_CLOUD_MEDIA_HOST_PATTERN.containsMatchIn(mediaHost)
}

internal fun isOpenEndedClientRange(rangeHeader: String?): Boolean {
    val s = rangeHeader?.trim().orEmpty()
    if (s.isEmpty()) return false
    val lower = s.lowercase(Locale.US)
    return lower == "bytes=0-" || lower.startsWith("bytes=0-")
}

internal fun guessContentType(url: String): String {
    val lower = url.lowercase(Locale.US)
    return when {
        // ".m3u8" is tested before ".ts", and ".ts" before ".mp4". A URL containing both ".ts" and
        // ".mp4" therefore gets video/mp2t.
        lower.contains(".m3u8") -> "application/vnd.apple.mpegurl"
        lower.contains(".ts") -> "video/mp2t"
        lower.contains(".mp4") || lower.contains(".m4s") -> "video/mp4"
        lower.contains(".aac") -> "audio/aac"
        lower.contains(".mp3") -> "audio/mpeg"
        else -> "application/octet-stream"
    }
}

internal fun hashResource(url: String): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
    // The key is the first 12 digest bytes as 24 hex characters, so the same URL always gives the
    // same key.
    return bytes.take(12).joinToString("") { "%02x".format(it) }
}

internal fun hashResourceWithByteRange(url: String, byteRange: HlsByteRangeSpec): String {
    // Different ranges of one URL get distinct keys.
    val combined = "$url@byteRange:${byteRange.offset}+${byteRange.length}"
    return hashResource(combined)
}

fun prepareHlsUpstreamHeaders(
    originUrl: String,
    headers: Map<String, String>,
): Map<String, String> {
    val mediaHost = hlsHostOfUrl(originUrl)
    val prepared = LinkedHashMap<String, String>()
    // Range is dropped here, so any range sent upstream has to be added by the caller.
    val blockedNames = setOf("connection", "cache-control", "pragma", "host", "content-length", "range")
    val streamMode = isHlsStreamUrl(originUrl)
    val urlLower = originUrl.lowercase(Locale.US)
    val isQuarkMedia = urlLower.contains("quark.cn") || urlLower.contains("drive.quark")
    // Quark URLs also match the cloud pattern, so they are excluded here to keep the alipan
    // defaults off Quark.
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
                // A client User-Agent is kept only for cloud-drive hosts or VLC players. Any other
                // value is replaced by the default.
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
                // Origin and Referer survive only when their host is related to the media host,
                // the media URL is a cloud drive, or a stream is sent with a cloud-drive header
                // host. Otherwise they are dropped.
                when {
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

fun createHlsHttpClient(): OkHttpClient =
    OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

fun buildProxySessionUrl(
    port: Int,
    sessionId: String,
    lanAccessible: Boolean,
): String {
    val host = if (lanAccessible) {
        // Falls back to loopback when no LAN address is found.
        resolveLanHostAddress() ?: "127.0.0.1"
    } else {
        "127.0.0.1"
    }
    return "http://$host:$port/v/$sessionId/media"
}

private fun rawQueryOfUrl(url: String): String? {
    val q = url.indexOf('?')
    if (q < 0) return null
    val end = url.indexOf('#', q + 1)
    return if (end >= 0) url.substring(q + 1, end) else url.substring(q + 1)
}

/**
 * A segment with no query of its own inherits the playlist's query, inserted before any fragment.
 * Example: base ".../index.m3u8?t=1" and relative "seg1.ts" give ".../seg1.ts?t=1".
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

internal fun resolveAbsoluteUrl(baseUrl: String, relative: String): String {
    val trimmed = relative.trim()
    if (trimmed.startsWith("http://", ignoreCase = true) ||
        trimmed.startsWith("https://", ignoreCase = true)
    ) {
        // Absolute URLs skip query inheritance but can still get the Quark process parameter.
        return appendQuarkTsOssProcessIfNeeded(trimmed, baseUrl)
    }
    // A relative URL with a query is joined by hand so the query stays raw. URL() is used only for
    // the query-less case.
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
        // URI reports -1 when no port is given, so the port part is then omitted.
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
 * Returns the first up, non-loopback IPv4 address in enumeration order and skips 169.254
 * link-local ones. Any exception yields null.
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
 * nextOffset is a one-element array carrying the running end offset between tags. Example:
 * "1000@500" gives offset 500 and sets it to 1500, then a following "200" gives offset 1500 and
 * sets it to 1700. An unparseable tag returns null and leaves it unchanged.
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

/**
 * An offset of zero is written as the length alone, without the @ part.
 */
internal fun formatByteRangeTag(spec: HlsByteRangeSpec): String =
    if (spec.offset > 0L) {
        "#EXT-X-BYTERANGE:${spec.length}@${spec.offset}\n"
    } else {
        "#EXT-X-BYTERANGE:${spec.length}\n"
    }

/**
 * The end is inclusive: offset 100 and length 50 give "bytes=100-149".
 */
internal fun byteRangeHeader(spec: HlsByteRangeSpec): String {
    val end = spec.offset + spec.length - 1L
    return "bytes=${spec.offset}-$end"
}

internal fun writeHlsHttpResponse(
    socket: Socket,
    code: Int,
    message: String,
    body: ByteArray,
    extraHeaders: Map<String, String> = emptyMap(),
    headOnly: Boolean = false,
) {
    // extraHeaders must not carry Content-Length or Connection, because both are written here.
    val output = socket.getOutputStream()
    val sb = StringBuilder()
    sb.append("HTTP/1.1 $code $message\r\n")
    for ((k, v) in extraHeaders) {
        sb.append("$k: $v\r\n")
    }
    // A HEAD reply sends neither Content-Length nor a body.
    if (!headOnly) {
        sb.append("Content-Length: ${body.size}\r\n")
    }
    // Connection is always closed, so each socket carries one response.
    sb.append("Connection: close\r\n\r\n")
    output.write(sb.toString().toByteArray())
    if (!headOnly && body.isNotEmpty()) {
        output.write(body)
    }
    output.flush()
}
