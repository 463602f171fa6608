package com.dravovo.myunvd.videoproxy

import android.content.Context
import android.util.Log
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

object VideoStreamProxyEngine {

    private const val BOOTSTRAP_PARALLEL_PARTS = 6
    private const val COLD_START_MDAT_CONTIGUOUS_BYTES = 524288
    private const val CONCURRENT_RANGE_COUNT = 4
    private const val DEFAULT_CHUNK_SIZE = 524288
    private const val DEFAULT_CONCURRENT = 6
    private const val FAST_START_CRITICAL_BYTES = 1048576
    private const val FAST_START_MDAT_START_BYTES = 5000000L
    private const val INITIAL_BUFFER_DURATION_SEC = 4.0
    private const val LARGE_FILE_CHUNK_SIZE = 2097152
    private const val MAX_INITIAL_OPEN_RANGE_BYTES = 7340032
    private const val MAX_PLAYBACK_SERVE_CHUNK_BYTES = 67108864L
    private const val MAX_PREFETCH_BYTES = 134217728L
    private const val MAX_RANGE_RESPONSE_BYTES = 67108864
    private const val MAX_SERVE_CHUNK_BYTES = 8388608
    private const val MDAT_HEAD_PREFETCH_BYTES = 67108864
    private const val MINIMUM_PLAUSIBLE_VIDEO_BYTES = 8192L
    private const val MOOV_SERVE_WAIT_BYTES = 4194304
    private const val MOOV_TAIL_PREFETCH_BYTES = 4194304
    private const val PORT = 17654
    private const val PREFETCH_AFTER_SERVE_BYTES = 12582912
    private const val PRIORITY_BACKGROUND_HIGH = -100
    private const val PRIORITY_BOOTSTRAP_WAIT = -1000
    private const val PRIORITY_FAST_START_HEAD = -450
    private const val PRIORITY_PLAYER_WAIT_FIRST = -2000
    private const val PRIORITY_PLAYER_WAIT_REST = -1500
    private const val PRIORITY_PREFETCH = 8
    private const val PRIORITY_SEEK_BURST = -500
    private const val PRIORITY_URGENT = -1200
    private const val RESUME_PUMP_BLOCK_BACK_CHUNKS = 0
    private const val RESUME_PUMP_BLOCK_FWD_CHUNKS = 4
    private const val RESUME_PUMP_BLOCK_TIMEOUT_MS = 10000L
    private const val RESUME_SEEK_BURST_BACK_CHUNKS = 24
    private const val RESUME_SEEK_BURST_FWD_CHUNKS = 48
    private const val RESUME_SEEK_WARMUP_BLOCK_BACK_CHUNKS = 4
    private const val RESUME_SEEK_WARMUP_BLOCK_FWD_CHUNKS = 8
    private const val RESUME_SEEK_WARMUP_BLOCK_TIMEOUT_MS = 6000L
    private const val SEEK_PUMP_BLOCK_BACK_CHUNKS = 0
    private const val SEEK_PUMP_BLOCK_FWD_CHUNKS = 2
    private const val SEEK_PUMP_BLOCK_TIMEOUT_MS = 5000L
    private const val SEEK_PUMP_MIN_FWD_CHUNKS = 6
    private const val SERVE_CHUNK_OVERLAP_BYTES = 1048576
    private const val TAG = "VideoStreamProxy"
    private const val WARMUP_CRITICAL_HEAD_BYTES = 1048576
    private const val WARMUP_CRITICAL_TAIL_BYTES = 524288
    private const val WARMUP_FAST_TIMEOUT_MS = 3000L
    private const val WARMUP_STANDARD_TIMEOUT_MS = 8000L
    private const val WARMUP_STARTUP_BLOCK_BYTES = 1048576
    private const val WARMUP_STARTUP_TIMEOUT_MS = 3000L

    private lateinit var appContext: Context
    private var serverThread: Thread? = null
    private val started = AtomicBoolean(false)
    private val serverReady = AtomicBoolean(false)

    private val sessions = ConcurrentHashMap<String, ProxySession>()
    private val hlsSessions = ConcurrentHashMap<String, HlsProxySession>()
    private val lanSessionIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private val hlsHttpClient: OkHttpClient by lazy { createHlsHttpClient() }
    private val httpClient: OkHttpClient by lazy {
        val dispatcher = Dispatcher().apply {
            // This raises OkHttp's per-host limit above its default of 5, so parallel range
            // requests to one origin are not queued.
            maxRequestsPerHost = 24
            maxRequests = 64
        }
        OkHttpClient.Builder()
            .dispatcher(dispatcher)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
    }
    private val probeHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
    }
    private val WORKER_THREAD_COUNTER = AtomicLong(0L)

    fun init(context: Context) {
        // Holding the application context keeps this singleton from retaining an Activity.
        appContext = context.applicationContext
    }

    /**
     * 注册会话并返回本地代理播放 URL。
     */
    fun createSession(
        url: String,
        headers: Map<String, String>,
        concurrentChunks: Int,
        mediaFileName: String? = null,
        initialPlaybackSec: Double = 0.0,
        durationSec: Double = 0.0,
        lanAccessible: Boolean = false,
    ): String {
        val sid = hashSession(url, headers)
        ensureStarted()
        val chunkSize = DEFAULT_CHUNK_SIZE
        // The check runs before computeIfAbsent, so bootstrap warm-up starts only when this call
        // found no entry for the id.
        val isNewSession = !sessions.containsKey(sid)
        val session = sessions.computeIfAbsent(sid) {
            ProxySession(
                sid,
                url,
                headers,
                concurrentChunks,
                chunkSize,
                File(appContext.cacheDir, "video_stream_proxy"),
                mediaFileName?.takeIf { it.isNotBlank() },
                initialPlaybackSec,
                durationSec,
            )
        }
        if (isNewSession) {
            session.startBootstrapWarmUp()
        }
        if (lanAccessible) {
            lanSessionIds.add(sid)
        }
        return buildProxySessionUrl(PORT, sid, lanAccessible = lanAccessible)
    }

    /**
     * This gives the same id and URL as createSession without registering anything. Requests to it
     * get 404 until a session with that id exists.
     */
    fun buildProxyUrlForSource(
        url: String,
        headers: Map<String, String>,
        lanAccessible: Boolean = false,
    ): String {
        val sid = hashSession(url, headers)
        if (lanAccessible) {
            lanSessionIds.add(sid)
        }
        return buildProxySessionUrl(PORT, sid, lanAccessible = lanAccessible)
    }

    @JvmStatic
    fun invalidateSession(sessionId: String) {
        // Ids are trimmed, and a blank id is ignored.
        val k = sessionId.trim()
        if (k.isEmpty()) return
        sessions.remove(k)?.shutdown()
        hlsSessions.remove(k)?.shutdown()
        lanSessionIds.remove(k)
    }

    @JvmStatic
    fun prepareHlsSession(
        manifestUrl: String,
        rawHeaders: Map<String, String>?,
        concurrentChunks: Int = 4,
    ): String {
        val upstreamHeaders = prepareHlsUpstreamHeaders(manifestUrl, rawHeaders)
        val sessionId = hashSession(manifestUrl, upstreamHeaders)
        return createHlsSession(manifestUrl, upstreamHeaders, sessionId, false, concurrentChunks)
    }

    private fun createHlsSession(
        manifestUrl: String,
        headers: Map<String, String>,
        sessionId: String,
        lanAccessible: Boolean,
        concurrentChunks: Int,
        initialPlaybackPositionSec: Double = 0.0,
        mediaDurationSec: Double = 0.0,
    ): String {
        val hasExisting = hlsSessions.containsKey(sessionId)
        val session = hlsSessions.computeIfAbsent(sessionId) {
            HlsProxySession(
                sessionId,
                manifestUrl,
                prepareHlsUpstreamHeaders(manifestUrl, headers),
                PORT,
                lanAccessible,
                hlsHttpClient,
                maxOf(1, minOf(8, concurrentChunks)),
                File(appContext.cacheDir, "video_stream_proxy"),
            )
        }
        Log.i(TAG, "proxy.createHlsSession session=$sessionId isNew=${!hasExisting} lan=$lanAccessible workers=${maxOf(1, minOf(8, concurrentChunks))}")
        if (!hasExisting) {
            try {
                session.warmUp()
                // Playback prefetch runs only when resuming past 30 s into media with a known
                // duration. The window is 5% of the duration, clamped to 30..240 s. For example,
                // 3600 s gives 180 s, 300 s gives 30 s, and 7200 s gives 240 s.
                if (initialPlaybackPositionSec > 30.0 && mediaDurationSec > 0.5) {
                    session.prefetchForPlayback(
                        initialPlaybackPositionSec / mediaDurationSec,
                        minOf(240.0, maxOf(30.0, 0.05 * mediaDurationSec)),
                        mediaDurationSec,
                    )
                }
            } catch (e: Exception) {
                // A new session that fails warm-up is dropped, so the next call builds a fresh
                // one. The error still reaches the caller.
                if (!hasExisting) {
                    hlsSessions.remove(sessionId)
                    session.shutdown()
                }
                throw e
            }
        }
        if (lanAccessible) {
            lanSessionIds.add(sessionId)
        }
        return buildProxySessionUrl(PORT, sessionId, lanAccessible = lanAccessible)
    }

    @JvmStatic
    fun isProxySessionUrl(url: String): Boolean {
        val id = parseSessionId(url) ?: return false
        return sessions.containsKey(id) || hlsSessions.containsKey(id)
    }

    @JvmStatic
    fun shutdown() {
        // Clearing started lets the accept loop stop and silences its accept-failure logging
        // during shutdown.
        started.set(false)
        serverReady.set(false)
        serverThread?.interrupt()
        serverThread = null
        hlsSessions.values.forEach { it.shutdown() }
        hlsSessions.clear()
        sessions.values.forEach { it.shutdown() }
        sessions.clear()
        lanSessionIds.clear()
    }

    private fun ensureStarted() {
        // init() must run before any session is created.
        check(::appContext.isInitialized) { "VideoStreamProxyEngine.init() not called" }
        // Only the first caller starts the server thread. Later callers fail fast if it never
        // became ready. If the thread dies, it resets started, so the next call retries.
        if (!started.compareAndSet(false, true)) {
            if (!serverReady.get()) {
                throw java.io.IOException("Proxy server failed to start on port $PORT")
            }
            return
        }
        serverReady.set(false)
        serverThread = Thread({
            try {
                runServer()
            } catch (e: Exception) {
                Log.e(TAG, "proxy server stopped", e)
                started.set(false)
                serverReady.set(false)
            }
        }, "VideoStreamProxyServer").apply {
            isDaemon = true
            start()
        }
        // This blocks the caller, polling every 50 ms for up to 3 s until the socket is bound.
        val deadline = System.currentTimeMillis() + 3000
        while (!serverReady.get() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
        }
        if (!serverReady.get()) {
            throw java.io.IOException("Proxy server failed to start on port $PORT")
        }
    }

    private fun runServer() {
        // This binds on all interfaces with a backlog of 50. Loopback and LAN access are enforced
        // per request in handleClient.
        ServerSocket(PORT, 50, InetAddress.getByName("0.0.0.0")).use { server ->
            serverReady.set(true)
            Log.i(TAG, "listening on 0.0.0.0:$PORT (lan=${resolveLanHostAddress()})")
            while (started.get()) {
                try {
                    val client = server.accept()
                    // Each accepted connection gets its own thread.
                    Thread({ handleClient(client) }, "VideoStreamProxyClient").start()
                } catch (e: Exception) {
                    if (started.get()) Log.w(TAG, "accept failed", e)
                }
            }
        }
    }

    private fun handleClient(client: Socket) {
        // An idle keep-alive connection ends after 120 s. The read timeout is caught below and the
        // socket is closed.
        client.soTimeout = 120_000
        client.keepAlive = true
        try {
            val input = BufferedReader(InputStreamReader(client.getInputStream(), Charsets.UTF_8), 8192)
            while (true) {
                val requestLine = input.readLine() ?: return
                val parts = requestLine.split(" ")
                // A malformed request line ends the connection without a response.
                val method = parts.getOrNull(0)?.uppercase(Locale.US) ?: return
                val path = parts.getOrNull(1) ?: return

                if (method != "GET" && method != "HEAD") {
                    writeHttpResponse(client, 405, "Method Not Allowed", ByteArray(0), null, null, false)
                    return
                }

                val headers = LinkedHashMap<String, String>()
                while (true) {
                    val line = input.readLine() ?: break
                    if (line.isEmpty()) break
                    val idx = line.indexOf(':')
                    if (idx > 0) {
                        // Header names are lowercased for lookup. A repeated header keeps only its
                        // last value.
                        headers[line.substring(0, idx).trim().lowercase(Locale.US)] =
                            line.substring(idx + 1).trim()
                    }
                }

                Log.i(TAG, "request $method $path")

                val sessionId = parseSessionId(path)
                if (sessionId == null) {
                    Log.w(TAG, "404 no session in path: $path")
                    writeHttpResponse(client, 404, "Not Found", ByteArray(0), null, null, false)
                    return
                }
                // Clients on other hosts may reach only ids registered as LAN-accessible. Other
                // ids get the same 404 as an unknown session.
                if (client.inetAddress?.isLoopbackAddress != true && sessionId !in lanSessionIds) {
                    Log.w(TAG, "404 session not available to remote host id=$sessionId")
                    writeHttpResponse(client, 404, "Not Found", ByteArray(0), null, null, false)
                    return
                }
                // HLS sessions are checked first. An id present in both maps is served as HLS.
                val hlsSession = hlsSessions[sessionId]
                val closeRequested = headers["connection"]?.contains("close", ignoreCase = true) == true
                val keepAlive =
                    if (hlsSession != null) {
                        hlsSession.serve(client, path, headers, method == "HEAD")
                    } else {
                        val session = sessions[sessionId]
                        if (session == null) {
                            Log.w(TAG, "404 session missing id=$sessionId path=$path")
                            writeHttpResponse(client, 404, "Not Found", ByteArray(0), null, null, false)
                            return
                        }
                        session.serve(client, headers, method == "HEAD")
                    }
                Log.i(TAG, "served $method session=$sessionId keepAlive=$keepAlive")
                // The loop keeps serving requests on one socket. It stops when the session says
                // not to keep the connection, the client sent Connection: close, or the method was
                // HEAD.
                if (!keepAlive || closeRequested || method == "HEAD") return
            }
        } catch (e: Exception) {
            Log.w(TAG, "client error", e)
        } finally {
            try { client.close() } catch (_: Exception) {}
        }
    }

    /**
     * Keys are sorted, so header order never changes the id. The first 16 of the 32 SHA-256 bytes
     * give a 32-character hex id, and %02x on a Byte always yields two digits.
     */
    private fun hashSession(url: String, headers: Map<String, String>): String {
        val headerPart = headers.entries.sortedBy { it.key }
            .joinToString("&") { "${it.key}=${it.value}" }
        val raw = "$url|$headerPart"
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(raw.toByteArray(Charsets.UTF_8))
        return digest.take(16).joinToString("") { byte ->
            "%02x".format(byte)
        }
    }

    /** 从 file:// 路径取文件名，或从 http(s) / 相对路径中取 "/v/" 之后的会话 ID。 */
    private fun parseSessionId(requestTarget: String): String? {
        if (requestTarget.startsWith("file://", ignoreCase = true)) {
            return try {
                val path = URI(requestTarget).path ?: return null
                File(path).nameWithoutExtension.takeIf { it.isNotEmpty() }
            } catch (e: Exception) {
                null
            }
        }
        var target: String? = requestTarget
        if (requestTarget.startsWith("http://", ignoreCase = true) ||
            requestTarget.startsWith("https://", ignoreCase = true)
        ) {
            target = try {
                URI(requestTarget).path
            } catch (e: Exception) {
                null
            }
        }
        if (target == null) return null
        // The id runs from the first "/v/" to the next '/' or '?'. For example,
        // "/v/abc/seg.ts?x=1" gives "abc".
        val marker = target.indexOf("/v/")
        if (marker < 0) return null
        var id = target.substring(marker + 3)
        val end = listOf(id.indexOf('/'), id.indexOf('?')).filter { it >= 0 }.minOrNull() ?: id.length
        if (end > 0) {
            id = id.substring(0, end)
        }
        return if (id.isNotEmpty()) id else null
    }

}
