/*
 * Helpers for a proxy that relays media. They shape the headers sent upstream, guess media types,
 * map a seek ratio to a byte offset and write raw HTTP/1.1 responses to a socket.
 * filterUpstreamHeaders relies on hostOfUrl, hostOfHeaderValue, hostsRelated and
 * shouldPreserveClientUserAgent to decide which client headers survive, while
 * minimalUpstreamHeaders is a fixed fallback set. proxyContentType guesses a type from names, and
 * sniffContentType guesses one from leading bytes. Both writers build the status line and headers
 * as text, then send the body either from memory or from a shared RandomAccessFile.
 */
package com.dravovo.myunvd.videoproxy

import java.io.RandomAccessFile
import java.net.Socket
import java.util.Locale

/**
 * Sent as the User-Agent whenever the client's own agent is not kept; minimalUpstreamHeaders also
 * uses it.
 */
private const val DEFAULT_UPSTREAM_UA = "okhttp/4.12.0"

/** 非 Matroska/WebM 时按时间比例换算字节偏移所预留的文件头字节数。 */
private const val FAST_START_MOOV_HEAD_BYTES: Long = 5_050_000L

/** 云盘/分享直链的主机名特征。 */
private val CLOUD_MEDIA_HOST_PATTERN = ("alipan|aliyundrive|aliyuncs|drive\\.quark|quark\\.cn|115\\.com|123pan|" +
    "189\\.cn|ctfile|lanzou").toRegex(RegexOption.IGNORE_CASE)

/**
 * Drops blank values, client-hint and fetch-metadata headers, and hop-by-hop headers. Range and
 * Host are left for the caller to set.
 */
internal fun filterUpstreamHeaders(
    originUrl: String,
    headers: Map<String, String>,
): Map<String, String> {
    // This is null when originUrl cannot be parsed or has no host. In that case no Referer or
    // Origin counts as related, and the User-Agent is kept only when it carries one of the client
    // tokens checked below.
    val mediaHost = hostOfUrl(originUrl)
    // These are matched against lowercased keys, so Range or HOST in any casing is dropped here.
    val hopByHop = setOf(
        "connection", "cache-control", "pragma", "host",
        "content-length", "range",
    )
    // Kept headers retain the key casing the caller used; only the default agent is written under
    // a fixed key.
    val sanitized = mutableMapOf<String, String>()
    for ((key, value) in headers) {
        // Blank values are skipped before any other rule, so a blank User-Agent gets no default
        // either.
        if (value.isBlank()) continue
        val lk = key.lowercase(Locale.US)
        // This is a prefix match, so Sec-CH-UA-Mobile and Sec-Fetch-Mode are both dropped.
        if (lk.startsWith("sec-ch-ua") || lk.startsWith("sec-fetch-")) continue
        if (lk in hopByHop) continue
        if (lk == "user-agent") {
            // 云盘媒体主机或 VLC 客户端原样透传 UA，其余改用默认 UA
            if (shouldPreserveClientUserAgent(mediaHost) || value.contains("VLC", ignoreCase = true) || value.contains("LibVLC", ignoreCase = true)) {
                sanitized[key] = value
            } else {
                // The key is rewritten as "User-Agent", so any original casing is replaced.
                sanitized["User-Agent"] = DEFAULT_UPSTREAM_UA
            }
            // This skips the generic copy at the end, which would otherwise add the original agent
            // back beside the default.
            continue
        }
        // An unrelated Referer/Origin is dropped unless the origin URL matches a cloud host, or
        // the stream is HLS and the referer host matches one.
        if (lk == "referer" || lk == "origin") {
            val refHost = hostOfHeaderValue(value)
            if (!hostsRelated(mediaHost, refHost)) {
                if (!CLOUD_MEDIA_HOST_PATTERN.containsMatchIn(originUrl.lowercase(Locale.US)) &&
                    (
                        refHost == null ||
                            !isHlsStreamUrl(originUrl) ||
                            !CLOUD_MEDIA_HOST_PATTERN.containsMatchIn(refHost)
                        )
                ) {
                    // The header is dropped when the origin URL has no cloud match and one of
                    // these holds: the header has no parseable host, the stream is not HLS, or the
                    // header host has no cloud match.
                    continue
                }
            }
        }
        // Every header that reaches this point is kept, including an unrelated Referer or Origin
        // that the cloud rule let through.
        sanitized[key] = value
    }
    return sanitized
}

/**
 * Turns a Referer or Origin value into a lowercased host, or returns null when the value is blank,
 * unparseable or hostless.
 */
private fun hostOfHeaderValue(value: String): String? {
    val trimmed = value.trim()
    if (trimmed.isEmpty()) return null
    return try {
        // A bare host such as "a.com" gets a scheme so URI can parse a host from it.
        val url = if (trimmed.startsWith("http", true)) trimmed else "https://$trimmed"
        java.net.URI(url).host?.lowercase(Locale.US)
    } catch (_: Exception) { null }
}

/**
 * Returns null on a parse failure or when URI finds no host, for example for a string without a
 * scheme such as a.com/x.
 */
private fun hostOfUrl(url: String): String? = try {
    java.net.URI(url).host?.lowercase(Locale.US)
} catch (_: Exception) { null }

/**
 * Returns false when either host is unknown, so a missing host never counts as related.
 */
private fun hostsRelated(mediaHost: String?, headerHost: String?): Boolean {
    if (mediaHost == null || headerHost == null) return false
    if (mediaHost == headerHost) return true
    // Either side may be a subdomain of the other: "cdn.a.com" and "a.com" are related, but
    // "x.a.com" and "y.a.com" are not.
    return mediaHost.endsWith(".$headerHost") || headerHost.endsWith(".$mediaHost")
}

/**
 * A fixed two-entry set holding the default agent and a wildcard Accept; it includes neither Range
 * nor Host.
 */
internal fun minimalUpstreamHeaders(): Map<String, String> = mapOf(
    "User-Agent" to DEFAULT_UPSTREAM_UA,
    "Accept" to "*/*",
)

/**
 * For example, Movie.MKV gives video/x-matroska, a null name falls back to the URL, and a hint
 * with no match gives application/octet-stream.
 */
internal fun proxyContentType(originUrl: String, mediaFileName: String?): String {
    // The file name takes priority over the URL. Matching is by substring, and the first match
    // wins.
    val hint = (mediaFileName ?: originUrl).lowercase(Locale.US)
    return when {
        ".mkv" in hint -> "video/x-matroska"
        ".mp4" in hint || ".m4v" in hint -> "video/mp4"
        ".webm" in hint -> "video/webm"
        ".mov" in hint -> "video/quicktime"
        ".ts" in hint -> "video/mp2t"
        ".flv" in hint -> "video/x-flv"
        else -> "application/octet-stream"
    }
}

/**
 * Only the media host is tested against the cloud pattern, and a null host never keeps the client
 * agent.
 */
private fun shouldPreserveClientUserAgent(mediaHost: String?): Boolean {
    val host = mediaHost ?: return false
    return CLOUD_MEDIA_HOST_PATTERN.containsMatchIn(host)
}

/**
 * Returns null when no signature matches, including for an empty array; each size check guards the
 * index reads that follow it.
 */
internal fun sniffContentType(data: ByteArray): String? = when {
    // An "ftyp" box type at bytes 4–7 marks MP4. A lone leading 0x47 sync byte is taken as
    // MPEG-TS.
    data.size >= 8 && String(data, 4, 4, Charsets.US_ASCII) == "ftyp" -> "video/mp4"
    data.size >= 4 && data[0] == 0x1A.toByte() && data[1] == 0x45.toByte() &&
        data[2] == 0xDF.toByte() && data[3] == 0xA3.toByte() -> "video/x-matroska"
    data.isNotEmpty() && data[0] == 0x47.toByte() -> "video/mp2t"
    data.size >= 3 && data[0] == 0x46.toByte() && data[1] == 0x4C.toByte() &&
        data[2] == 0x56.toByte() -> "video/x-flv"
    else -> null
}

/**
 * With length 105,050,000 and ratio 0.5, a non-Matroska file yields 5,050,000 + 50,000,000 =
 * 55,050,000. Matroska yields 52,525,000. Files no larger than the pad are mapped linearly.
 */
internal fun timeRatioToByteOffset(ratio: Double, contentLength: Long, contentType: String? = null): Long {
    // A zero or negative length gives offset 0 whatever the ratio.
    if (contentLength <= 0L) return 0L
    // Out-of-range ratios are clamped, so 1.5 acts as 1.0 and yields contentLength itself.
    val r = ratio.coerceIn(0.0, 1.0)
    val isMatroska = contentType?.contains("matroska") == true || contentType?.contains("webm") == true
    // The pad never exceeds the length; for example, a 3,000,000-byte MP4 gets a pad of 3,000,000.
    val headPad = if (isMatroska) 0L else FAST_START_MOOV_HEAD_BYTES.coerceAtMost(contentLength)
    if (contentLength <= headPad || headPad == 0L) return (r * contentLength).toLong()
    // At ratio 0 a padded file starts after the pad, not at byte 0; for example, a
    // 105,050,000-byte file gives 5,050,000.
    if (r <= 0.0) return headPad
    return headPad + (r * (contentLength - headPad)).toLong()
}

internal fun writeHttpResponse(
    socket: Socket,
    code: Int,
    message: String,
    body: ByteArray,
    extraHeaders: Map<String, String>? = null,
    contentLengthOverride: Long? = null,
    keepAlive: Boolean = false,
) {
    // The socket is left open; keepAlive only changes the Connection header.
    val out = socket.getOutputStream()
    // The override lets the header state a length that differs from the body written here.
    val contentLength = contentLengthOverride ?: body.size.toLong()
    val head = buildString {
        append("HTTP/1.1 $code $message\r\n")
        extraHeaders?.forEach { (k, v) -> append("$k: $v\r\n") }
        // Content-Length always follows extraHeaders, so extraHeaders must not carry it.
        append("Content-Length: $contentLength\r\n")
        append(if (keepAlive) "Connection: keep-alive\r\n" else "Connection: close\r\n")
        append("\r\n")
    }
    out.write(head.toByteArray(Charsets.UTF_8))
    // An empty body writes the header block only, though Content-Length may still state
    // contentLengthOverride.
    if (body.isNotEmpty()) out.write(body)
    out.flush()
}

/**
 * Streams bodyLen bytes of input, starting at offset start, after the header block. Unlike
 * writeHttpResponse, Content-Length is always bodyLen and the header map is required.
 */
private fun writeHttpResponseBodyStream(
    socket: Socket,
    input: RandomAccessFile,
    code: Int,
    status: String,
    start: Long,
    bodyLen: Long,
    extraHeaders: Map<String, String>,
    keepAlive: Boolean,
) {
    val out = socket.getOutputStream()
    val head = buildString {
        append("HTTP/1.1 $code $status\r\n")
        extraHeaders.forEach { (k, v) -> append("$k: $v\r\n") }
        append("Content-Length: $bodyLen\r\n")
        append(if (keepAlive) "Connection: keep-alive\r\n" else "Connection: close\r\n")
        append("\r\n")
    }
    out.write(head.toByteArray(Charsets.UTF_8))
    // Reads up to 256 KiB at a time; for example, a bodyLen of 600 KiB is sent as 256, 256 and 88
    // KiB.
    val buf = ByteArray(256 * 1024)
    var remaining = bodyLen
    var offset = start
    while (remaining > 0) {
        // The chunk is never larger than the buffer, so the conversion to Int cannot overflow.
        val chunk = minOf(remaining, buf.size.toLong()).toInt()
        // Seek and read happen under one lock so that concurrent writers sharing the file do not
        // move each other's position.
        val n = synchronized(input) {
            input.seek(offset)
            input.read(buf, 0, chunk)
        }
        // At end of file the loop stops early, so fewer than bodyLen bytes may be sent.
        if (n <= 0) break
        out.write(buf, 0, n)
        remaining -= n
        offset += n
    }
    // Flushes the stream but leaves both the socket and the file open for the caller.
    out.flush()
}
