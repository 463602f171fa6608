/*
 * Serves remote video to a player through a local HTTP server on port 17654, streaming byte ranges
 * from a per-session cache file that worker threads fill with ranged upstream downloads.
 * createSession hashes the URL and headers into a session id, builds and warms up a ProxySession
 * (or an HLS session), and returns a /v/<id> URL that handleClient later routes by the same id.
 * Each session cuts the file into fixed-size chunks: callers queue ChunkTasks by priority, workers
 * download them and set chunkReady, and the serving, seeking and warm-up code polls those flags.
 * Mp4Parser maps playback time to byte offsets.
 */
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
import android.os.SystemClock
import java.io.RandomAccessFile
import java.util.Arrays
import java.util.concurrent.Executors
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Call
import okhttp3.Request
import java.io.IOException
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import ranges.ByteBlockRange
import java.util.concurrent.ExecutorService
import java.io.InterruptedIOException
import java.net.SocketException
import kotlin.jvm.internal.Ref

/**
 * Process-wide singleton. The server socket, its thread and both session registries live here, so
 * createSession, the accept loop and every per-connection thread share one set of sessions keyed
 * by hashed id.
 */
object VideoStreamProxyEngine {

    private const val CONCURRENT_RANGE_COUNT = 4
    /**
     * Chunk sizes in bytes: 512 KiB by default and 2 MiB (LARGE_FILE_CHUNK_SIZE) for MKV/WebM.
     * Chunk i covers bytes i*chunkSize through (i+1)*chunkSize-1, so chunk 3 at 512 KiB is
     * 1,572,864..2,097,151.
     */
    private const val DEFAULT_CHUNK_SIZE = 524288
    private const val DEFAULT_CONCURRENT = 6
    private const val FAST_START_CRITICAL_BYTES = 1048576
    /**
     * Used by the buffer stats: for fast-start MP4, chunks ending at or below 5,000,000 bytes are
     * left out of both progress lists.
     */
    private const val FAST_START_MDAT_START_BYTES = 5000000L
    /**
     * Length of the first buffered window. startInitialBufferDownload maps initialPlaybackSec and
     * initialPlaybackSec + 4 to byte offsets and waits for the span between them.
     */
    private const val INITIAL_BUFFER_DURATION_SEC = 4.0
    private const val LARGE_FILE_CHUNK_SIZE = 2097152
    /**
     * parseRange window caps: 7 MiB for a missing Range header or "bytes=0-", 8 MiB
     * (MAX_SERVE_CHUNK_BYTES) for most other requests, and 64 MiB for suffix requests and for
     * MKV/WebM mid-file requests outside the last 16 MiB.
     */
    private const val MAX_INITIAL_OPEN_RANGE_BYTES = 7340032
    private const val MAX_PLAYBACK_SERVE_CHUNK_BYTES = 67108864L
    private const val MAX_RANGE_RESPONSE_BYTES = 67108864
    /**
     * Serve split: one response longer than 8 MiB is cut to 8 MiB plus SERVE_CHUNK_OVERLAP_BYTES
     * (9 MiB in total), and the next PREFETCH_AFTER_SERVE_BYTES (12 MiB) past the cut are queued
     * for background download.
     */
    private const val MAX_SERVE_CHUNK_BYTES = 8388608
    private const val MOOV_SERVE_WAIT_BYTES = 4194304
    /**
     * The background tail enqueue and the blocking tail fetch both take the last 4 MiB, where a
     * non-fast-start MP4 keeps its moov box. initMp4Parser reads the same span from the cache.
     */
    private const val MOOV_TAIL_PREFETCH_BYTES = 4194304
    /**
     * Fixed port. runServer binds it on every interface, and handleClient rejects non-loopback
     * clients unless their session id is in lanSessionIds.
     */
    private const val PORT = 17654
    private const val PREFETCH_AFTER_SERVE_BYTES = 12582912
    /**
     * Queue priorities: ChunkTask sorts in ascending order, so more negative values are downloaded
     * first. workerLoop treats any value above -1100 as background and runs at most
     * concurrentWorkers-1 such tasks at once. Values used below range from -2000 (the player is
     * waiting on this chunk) to 8 and up (prefetch).
     */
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
    /**
     * Bounds for concurrentChunks in createSession: a request for 20 workers becomes 12, and a
     * request for 0 becomes 1. HLS sessions use their own 1..8 clamp.
     */
    private const val MAX_CONCURRENT = 12
    private const val MIN_CONCURRENT = 1
    /**
     * Read buffer for a chunk download. Each upstream read of up to 32 KiB is written to the cache
     * file under the raf lock before the next read starts.
     */
    private const val SMALL_WRITE_BUFFER = 32 * 1024
    /**
     * Upper limits of computeWaitTimeoutMs: a response whose midpoint lies near the playback
     * anchor waits at most 45 s for its chunks, and a distant one at most 60 s.
     */
    private const val SEEK_REQUEST_TIMEOUT_NEAR_PLAYBACK_MS = 45_000L
    private const val SEEK_REQUEST_TIMEOUT_FAR_MS = 60_000L
    /**
     * Prefetch caps used by effectiveMaxPrefetchBytes: 128 MiB for most types. MKV/WebM take the
     * larger of 256 MiB and contentLength/80, never above 512 MiB.
     */
    private const val DEFAULT_PREFETCH_AHEAD_BYTES = 128L * 1024 * 1024
    private const val STREAMING_PREFETCH_AHEAD_BYTES = 256L * 1024 * 1024
    private const val ABSOLUTE_PREFETCH_AHEAD_CAP_BYTES = 512L * 1024 * 1024
    /**
     * Number of chunks past the resume anchor that enqueueResumeStartupBurst queues, at priorities
     * -500 through -504.
     */
    private const val RESUME_STARTUP_GAP_CHUNKS = 4
    /**
     * Number of parallel ranged requests that split the first 1 MiB during a cold bootstrap.
     */
    private const val PARALLEL_BOOTSTRAP_CHUNKS = 6
    /** Smallest upstream length the proxy accepts as a playable file. */
    private const val MIN_PLAYABLE_CONTENT_LENGTH = 8192L

    /**
     * Wait budget for the first 1 MiB when a resume session probes the MP4 layout.
     */
    private const val RESUME_LAYOUT_PROBE_WAIT_MS = 3_000L

    /**
     * Used by scheduleChunksForRange: -2000 for the chunk holding the request start and -500 for
     * up to 8 MiB behind it. SUSTAIN_QUEUE_PRIORITY belongs to scheduleSustainPrefetch.
     */
    private const val SEEK_CHUNK_SEEK_QUEUE_PRIORITY = -2000
    private const val SEEK_CHUNK_LOOKAHEAD_QUEUE_PRIORITY = -500
    private const val SUSTAIN_QUEUE_PRIORITY = -502

    /**
     * Size of the head read used for MP4 layout detection and for the short startup waits.
     */
    private const val LAYOUT_PROBE_BYTES = 1024 * 1024L

    private const val RESUME_PROBE_PRIORITY = -1200

    /**
     * Fast-start warm-up queues the head up to 64 MiB, or up to the mdat start plus 4 MiB if that
     * is smaller. It then waits only until the first 512 KiB of mdat are contiguous.
     */
    private const val FAST_START_MDAT_PREFETCH_BYTES = 64L * 1024L * 1024L

    private const val FAST_START_MDAT_CONTIGUOUS_BYTES = 512L * 1024L

    /**
     * Set by init or by ensureStarted. createSession and createHlsSession read its cacheDir, so
     * calling them before either one throws UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context
    private var serverThread: Thread? = null
    private var serverSocket: ServerSocket? = null
    /**
     * started means the server thread was launched and the accept loop should keep running.
     * serverReady turns true only after the socket is bound, and that is what ensureStarted waits
     * for.
     */
    private val started = AtomicBoolean(false)
    private val serverReady = AtomicBoolean(false)

    /**
     * Registries keyed by the 32-hex-digit id from hashSession. A request is looked up in
     * hlsSessions first, then in sessions. lanSessionIds lists the ids that clients other than
     * loopback may reach.
     */
    private val sessions = ConcurrentHashMap<String, ProxySession>()
    private val hlsSessions = ConcurrentHashMap<String, HlsProxySession>()
    private val lanSessionIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private val hlsHttpClient: OkHttpClient by lazy { createHlsHttpClient() }
    /**
     * Client for chunk and bootstrap downloads: up to 24 concurrent requests per host and 64
     * overall, with 120 s read and write timeouts so a slow chunk is not cut off.
     */
    private val httpClient: OkHttpClient by lazy {
        val dispatcher = Dispatcher().apply {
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
    /**
     * Shorter timeouts for the HEAD request and the 64 KiB range probe that resume sessions use to
     * learn the content length.
     */
    private val probeHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
    }
    /**
     * Shared across sessions so that every worker thread name carries a distinct number.
     */
    private val WORKER_THREAD_COUNTER = AtomicLong(0L)

    /**
     * Only stores the application context; the server itself starts in ensureStarted.
     */
    fun init(context: Context) {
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
        // The same URL with the same headers gives the same id, so a repeated call finds the
        // existing session instead of building a new one.
        val sessionId = hashSession(url, headers)
        // HLS sources are handled entirely by the HLS session; the remaining steps apply only to
        // single-file sources.
        if (isHlsStreamUrl(url)) {
            return createHlsSession(
                url, headers, sessionId, lanAccessible, concurrentChunks, initialPlaybackSec, durationSec,
            )
        }
        val t0 = SystemClock.elapsedRealtime()
        // Read before computeIfAbsent so the cleanup below can tell whether this call created the
        // session.
        val existing = sessions.containsKey(sessionId)
        val lowerUrl = url.lowercase(Locale.US)
        val isMkv = lowerUrl.contains(".mkv") || lowerUrl.contains(".webm")
        // MKV/WebM sources use 2 MB chunks instead of the default chunk size.
        val workers = concurrentChunks.coerceIn(MIN_CONCURRENT, MAX_CONCURRENT)
        val chunkSize = if (isMkv) LARGE_FILE_CHUNK_SIZE else DEFAULT_CHUNK_SIZE
        // The ProxySession constructor opens the cache file and starts its worker threads, so it
        // runs only when the id is absent. Concurrent callers with the same id get one instance.
        val session = sessions.computeIfAbsent(sessionId) {
            ProxySession(
                sessionId,
                url,
                headers,
                workers,
                chunkSize,
                File(appContext.cacheDir, "video_stream_proxy"),
                mediaFileName?.takeIf { it.isNotBlank() },
                initialPlaybackSec,
                durationSec,
            )
        }
        if (!existing) Log.i(TAG, "createSession session=$sessionId workers=$workers chunkSize=$chunkSize mkv=${lowerUrl.contains(".mkv")}")
        // Reset on every call, including reuse of an existing session, so the StartupTiming logs
        // measure from the latest createSession.
        session.startupTimingT0 = t0
        Log.i(TAG, "[StartupTiming] proxy.createSession-start session=$sessionId isNew=${!existing}")
        try {
            // Runs on the caller's thread and can block for several seconds while it waits on
            // head, tail or resume chunks. An exception from it reaches the caller.
            session.warmUp()
            val elapsed = SystemClock.elapsedRealtime() - t0
            Log.i(TAG, "[StartupTiming] proxy.createSession-done session=$sessionId elapsedMs=$elapsed")
        } catch (e: Exception) {
            // Only a session created by this call is discarded. A failed warm-up of a reused
            // session leaves it registered for its other users.
            if (!existing) {
                sessions.remove(sessionId)
                session.shutdown()
            }
            throw e
        }
        if (lanAccessible) {
            lanSessionIds.add(sessionId)
        }
        // The returned URL resolves only once ensureStarted has the listener up. handleClient
        // answers 404 for ids that have no registered session.
        return buildProxySessionUrl(PORT, sessionId, lanAccessible)
    }

    fun buildProxyUrlForSource(
        url: String,
        headers: Map<String, String>,
        lanAccessible: Boolean = false,
        allowDirectLocalFile: Boolean = false,
    ): String {
        if (allowDirectLocalFile && (url.startsWith("file://", ignoreCase = true) || url.startsWith("/"))) return url
        // Computes the same id createSession would, without creating a session or downloading
        // anything. Requests to the URL get 404 until a session with this id is registered.
        val sid = hashSession(url, headers)
        if (lanAccessible) {
            lanSessionIds.add(sid)
        }
        return buildProxySessionUrl(PORT, sid, lanAccessible = lanAccessible)
    }

    @JvmStatic
    fun invalidateSession(sessionId: String) {
        // Blank ids are ignored. Otherwise the id is dropped from both registries and from the LAN
        // allow-list.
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
        // Headers are normalized before hashing, so the id reflects the prepared header set rather
        // than the raw one.
        val upstreamHeaders = prepareHlsUpstreamHeaders(manifestUrl, rawHeaders.orEmpty())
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
        // The HLS worker count is clamped to 1..8; for example, concurrentChunks 12 gives 8.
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
        // Only a newly created HLS session is warmed up; a reused one is returned as it is.
        if (!hasExisting) {
            try {
                session.warmUp()
                // For a resume past 30 s with a known duration, the prefetch window is 5% of the
                // duration kept within 30..240 s. For example, 3600 s gives 180 s, 300 s gives 30
                // s and 10,000 s gives 240 s.
                if (initialPlaybackPositionSec > 30.0 && mediaDurationSec > 0.5) {
                    session.prefetchForPlayback(
                        initialPlaybackPositionSec / mediaDurationSec,
                        minOf(240.0, maxOf(30.0, 0.05 * mediaDurationSec)),
                        mediaDurationSec,
                    )
                }
            } catch (e: Exception) {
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
        // True only when the URL carries a /v/ id, or a file name, that is currently registered.
        val id = parseSessionId(url) ?: return false
        return sessions.containsKey(id) || hlsSessions.containsKey(id)
    }

    @JvmStatic
    fun shutdown() {
        // The flags are cleared before the socket is closed. The accept loop then exits, and
        // runServer does not log the resulting accept exception as a failure.
        started.set(false)
        serverReady.set(false)
        serverThread?.interrupt()
        // Closing the socket ends a blocked accept(), so the port is free for the next start.
        try { serverSocket?.close() } catch (_: Exception) {}
        serverThread = null
        // Sessions are shut down after the listener stops; each session's shutdown deletes its
        // cache file.
        hlsSessions.values.forEach { it.shutdown() }
        hlsSessions.clear()
        sessions.values.forEach { it.shutdown() }
        sessions.clear()
        lanSessionIds.clear()
    }

    /**
     * Refreshes the context on every call and returns at once when the listener is already
     * running.
     */
    fun ensureStarted(context: Context) {
        appContext = context.applicationContext
        if (started.get() && serverReady.get()) return
        // Double-checked under the object's monitor, so concurrent callers launch at most one
        // server thread. A caller that finds the thread already launched only waits for readiness.
        synchronized(this) {
            if (started.get() && serverReady.get()) return
            if (!started.get()) {
                val thread = Thread(
                    {
                        try {
                            runServer()
                        } catch (e: Exception) {
                            Log.e(TAG, "proxy server stopped", e)
                            // A failed bind or a crashed accept loop resets both flags, so a later
                            // ensureStarted launches a new thread.
                            started.set(false)
                            serverReady.set(false)
                        }
                    },
                    "VideoStreamProxyServer",
                )
                thread.isDaemon = true
                started.set(true)
                thread.start()
                serverThread = thread
            }
            // Polls every 20 ms for up to 8 s. check then throws IllegalStateException if the
            // socket is still not bound, for example when the port is taken and runServer has
            // failed.
            val deadline = SystemClock.elapsedRealtime() + 8000
            while (!serverReady.get() && SystemClock.elapsedRealtime() < deadline) {
                Thread.sleep(20)
            }
            check(serverReady.get()) { "local proxy listener not ready on port $PORT" }
        }
    }

    private fun runServer() {
        // Allows a backlog of 50 pending connections; use closes the socket when the loop ends.
        ServerSocket(PORT, 50, InetAddress.getByName("0.0.0.0")).use { server ->
            serverSocket = server
            // Marked ready only after the bind succeeds, which is what unblocks ensureStarted.
            serverReady.set(true)
            Log.i(TAG, "listening on 0.0.0.0:$PORT (lan=${resolveLanHostAddress()})")
            while (started.get() && !server.isClosed) {
                try {
                    val client = server.accept()
                    // One thread per connection, and that thread handles every request on the
                    // connection in turn.
                    Thread({ handleClient(client) }, "VideoStreamProxyClient").start()
                } catch (e: Exception) {
                    if (started.get()) Log.w(TAG, "accept failed", e)
                }
            }
        }
    }

    private fun handleClient(client: Socket) {
        // If a keep-alive connection sits idle for 120 s, its next readLine fails. That ends the
        // loop through the catch block, which closes the socket.
        client.soTimeout = 120_000
        client.keepAlive = true
        try {
            val input = BufferedReader(InputStreamReader(client.getInputStream(), Charsets.UTF_8), 8192)
            // One iteration per request on a persistent connection. readLine returning null means
            // the client closed it.
            while (true) {
                val requestLine = input.readLine() ?: return
                // A request line such as "GET /v/<id> HTTP/1.1" splits into method, target and
                // version. A line with fewer parts ends the connection.
                val parts = requestLine.split(" ")
                val method = parts.getOrNull(0)?.uppercase(Locale.US) ?: return
                val path = parts.getOrNull(1) ?: return

                if (method != "GET" && method != "HEAD") {
                    writeHttpResponse(client, 405, "Method Not Allowed", ByteArray(0), null, null, false)
                    return
                }

                // Header names are lowercased so later lookups such as "range" and "connection"
                // match whatever casing the client used. Reading stops at the blank line that ends
                // the header block.
                val headers = LinkedHashMap<String, String>()
                while (true) {
                    val line = input.readLine() ?: break
                    if (line.isEmpty()) break
                    val idx = line.indexOf(':')
                    if (idx > 0) {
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
                // Loopback clients can reach every session. Other hosts need the id in
                // lanSessionIds, which is added when the session or URL is created with
                // lanAccessible.
                if (client.inetAddress?.isLoopbackAddress != true && sessionId !in lanSessionIds) {
                    Log.w(TAG, "404 session not available to remote host id=$sessionId")
                    writeHttpResponse(client, 404, "Not Found", ByteArray(0), null, null, false)
                    return
                }
                // HLS sessions receive the whole path so they can serve playlist and segment
                // sub-paths. Single-file sessions ignore the path beyond the id.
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
                // The connection closes after a HEAD, after Connection: close, or when the session
                // reports it cannot keep the connection open.
                if (!keepAlive || closeRequested || method == "HEAD") return
            }
        } catch (e: Exception) {
            Log.w(TAG, "client error", e)
        } finally {
            try { client.close() } catch (_: Exception) {}
        }
    }

    private fun hashSession(url: String, headers: Map<String, String>): String {
        val headerPart = headers.entries.sortedBy { it.key }
            .joinToString("&") { "${it.key}=${it.value}" }
        val raw = "$url|$headerPart"
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(raw.toByteArray(Charsets.UTF_8))
        // Only the first 16 bytes of the SHA-256 digest are kept, giving a 32-character lowercase
        // hex id.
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
            // Absolute http(s) targets are reduced to their path. A URI that cannot be parsed
            // yields null.
            target = try {
                URI(requestTarget).path
            } catch (e: Exception) {
                null
            }
        }
        if (target == null) return null
        val marker = target.indexOf("/v/")
        if (marker < 0) return null
        var id = target.substring(marker + 3)
        // The id ends at the first '/' or '?' after "/v/", so "/v/abc123?t=1" and
        // "/v/abc123/seg.ts" both give "abc123". With neither character present, the rest of the
        // path is used.
        val end = listOf(id.indexOf('/'), id.indexOf('?')).filter { it >= 0 }.minOrNull() ?: id.length
        if (end > 0) {
            id = id.substring(0, end)
        }
        return if (id.isNotEmpty()) id else null
    }


    /**
     * HLS sessions are checked first. A missing or unknown id gives {"available": false}.
     */
    fun getBufferProgress(proxyUrl: String): Map<String, Any> {
        val sessionId = parseSessionId(proxyUrl) ?: return mapOf("available" to false)
        return hlsSessions[sessionId]?.bufferProgressStats()
            ?: sessions[sessionId]?.bufferProgressStats()
            ?: mapOf("available" to false)
    }

    fun localPlaybackUri(proxyUrl: String): String? {
        val sessionId = parseSessionId(proxyUrl) ?: return null
        return hlsSessions[sessionId]?.localPlaybackFileUri()
            ?: sessions[sessionId]?.localPlaybackFileUri()
    }

    /**
     * Does nothing when the URL has no registered session.
     */
    fun prefetchPlayback(proxyUrl: String, position01: Double, aheadSec: Double, durationSec: Double) {
        val sessionId = parseSessionId(proxyUrl) ?: return
        hlsSessions[sessionId]?.prefetchForPlayback(position01, aheadSec, durationSec)
            ?: sessions[sessionId]?.prefetchForPlayback(position01, aheadSec, durationSec)
    }

    /**
     * Forwards seek preparation to the session behind [proxyUrl]; false when no session matches.
     */
    fun prepareSeekPlayback(
        proxyUrl: String,
        position01: Double,
        aheadSec: Double,
        durationSec: Double,
        timeoutSec: Double,
    ): Boolean {
        val sessionId = parseSessionId(proxyUrl) ?: return false
        return hlsSessions[sessionId]?.prepareSeekForPlayback(position01, aheadSec, durationSec, timeoutSec)
            ?: sessions[sessionId]?.prepareSeekForPlayback(position01, aheadSec, durationSec, timeoutSec)
            ?: false
    }

    /**
     * Position-driven pump for the session behind [proxyUrl]; false when no session matches.
     */
    fun pumpPlaybackAt(
        proxyUrl: String,
        position01: Double,
        aheadSec: Double,
        durationSec: Double,
        lightweight: Boolean,
    ): Boolean {
        val sessionId = parseSessionId(proxyUrl) ?: return false
        return hlsSessions[sessionId]?.pumpPlaybackAt(position01, aheadSec, durationSec, lightweight)
            ?: sessions[sessionId]?.pumpPlaybackAt(position01, aheadSec, durationSec, lightweight)
            ?: false
    }

    fun releaseSession(proxyUrl: String) {
        val sessionId = parseSessionId(proxyUrl) ?: return
        hlsSessions.remove(sessionId)?.shutdown()
        sessions.remove(sessionId)?.shutdown()
    }

    /**
     * Download-queue ordering: lower priority value first, then lower chunk index. For example,
     * (index 9, -2000) is taken before (3, -1500), and (3, -500) before (9, -500).
     */
    data class ChunkTask(val index: Int, val priority: Int) : Comparable<ChunkTask> {
        override fun compareTo(other: ChunkTask): Int {
            val byPriority = priority - other.priority
            return if (byPriority != 0) byPriority else index - other.index
        }
    }

 // ====================== MP4 Parser ======================
 
 class Mp4Parser(private val moovData: ByteArray) {
  
  /**
   * One sample-to-chunk entry as read from the file. firstChunk is 1-based, and the entry covers
   * chunks up to the next entry's firstChunk.
   */
  class StscEntry(
   val firstChunk: Int,
   val samplesPerChunk: Int,
   val sampleDescId: Int
  )
  
  /**
   * Sample tables of one trak. stts holds (sample_count, sample_delta) pairs flattened into one
   * array, stss the 1-based sync sample numbers, stco the chunk offsets from either stco or co64,
   * and timeScale the mdhd units per second.
   */
  class Track {
   var type: String = "unknown"
   var stts = LongArray(0)
   var stss = IntArray(0)
   var stsc = mutableListOf<StscEntry>()
   var stsz = IntArray(0)
   var fixedSampleSize = 0
   var stco = LongArray(0)
   var timeScale = 1000L
  }
  
  /**
   * Movie-level units from mvhd; time lookups use each track's own timeScale instead.
   */
  private var timeScale = 1000L
  private val tracks = mutableListOf<Track>()
  
  /**
   * Any exception during parsing, including a read past the buffer, is logged and swallowed. The
   * tables parsed so far remain, and with no tracks getByteOffsetForTime returns 0.
   */
  init {
   try {
    parseBox(moovData, 0, moovData.size.toLong(), "moov")
    Log.i("Mp4Parser", "Parsed moov: tracks=${tracks.size} timeScale=$timeScale")
    for ((ti, t) in tracks.withIndex()) {
     val samples = if (t.fixedSampleSize > 0) "fixed(${t.fixedSampleSize})" else t.stsz.size
     Log.i("Mp4Parser", "Track #$ti: type=${t.type} samples=$samples chunks=${t.stco.size} keyframes=${t.stss.size}")
    }
   } catch (e: Exception) {
    Log.w("Mp4Parser", "failed to parse moov", e)
   }
  }
  
  /**
   * Walks sibling boxes in [offset, end). Each box starts with a 4-byte big-endian size and a
   * 4-character type, and the walk descends only into moov and trak.
   */
  private fun parseBox(data: ByteArray, offset: Long, end: Long, parent: String) {
   var currentOffset = offset
   val limit = minOf(end, data.size.toLong())
   while (currentOffset + 8 <= limit) {
    val offInt = currentOffset.toInt()
    val size = readInt(data, offInt)
    var headerSize = 8
    val type = String(data, offInt + 4, 4, Charsets.US_ASCII)
    // A size of 0 or a negative size stops the walk at this level.
    if (size <= 0) {
     Log.w("Mp4Parser", "Invalid box size $size for type $type at offset $currentOffset")
     break
    }
    // A size of 1 means a 64-bit size follows the type, which makes the header 16 bytes.
    if (size == 1) {
     headerSize = 16
    }
    if (offInt + headerSize > data.size) break
    val realSize = if (size == 1) readLong(data, offInt + 8) else size.toLong()
    val boxEnd = currentOffset + realSize
    // A box that claims to end before its own start, or past the enclosing limit, stops the walk.
    // A truncated moov therefore yields only the boxes that fit.
    if (boxEnd <= currentOffset || boxEnd > limit) break
    when (type) {
     "moov" -> parseBox(data, currentOffset + headerSize, boxEnd, "moov")
     "mvhd" -> {
      // In mvhd the version byte follows the header. The timescale comes after version/flags and
      // the creation and modification times: at +20 with 32-bit times (version 0) and at +28 with
      // 64-bit times.
      val ver = data[offInt + 8].toInt() and 0xFF
      timeScale = if (ver == 0) {
       readInt(data, offInt + 20).toLong()
      } else {
       readInt(data, offInt + 28).toLong()
      }
     }
     "trak" -> {
      val t = Track()
      tracks.add(t)
      parseTrack(data, currentOffset + headerSize, boxEnd, t)
     }
    }
    currentOffset = boxEnd
   }
  }
  
  /**
   * parseTrack, parseMdia and parseMinf repeat the same box walk, each stepping one level down
   * toward stbl.
   */
  private fun parseTrack(data: ByteArray, offset: Long, end: Long, track: Track) {
   var currentOffset = offset
   val limit = minOf(end, data.size.toLong())
   while (currentOffset + 8 <= limit) {
    val offInt = currentOffset.toInt()
    val size = readInt(data, offInt)
    var headerSize = 8
    val type = String(data, offInt + 4, 4, Charsets.US_ASCII)
    if (size <= 0) break
    if (size == 1) {
     headerSize = 16
    }
    if (offInt + headerSize > data.size) break
    val realSize = if (size == 1) readLong(data, offInt + 8) else size.toLong()
    val boxEnd = currentOffset + realSize
    if (boxEnd <= currentOffset || boxEnd > limit) break
    if (type == "mdia") {
     parseMdia(data, currentOffset + headerSize, boxEnd, track)
    }
    currentOffset = boxEnd
   }
  }
  
  private fun parseMdia(data: ByteArray, offset: Long, end: Long, track: Track) {
   var currentOffset = offset
   val limit = minOf(end, data.size.toLong())
   while (currentOffset + 8 <= limit) {
    val offInt = currentOffset.toInt()
    val size = readInt(data, offInt)
    var headerSize = 8
    val type = String(data, offInt + 4, 4, Charsets.US_ASCII)
    if (size <= 0) break
    if (size == 1) {
     headerSize = 16
    }
    if (offInt + headerSize > data.size) break
    val realSize = if (size == 1) readLong(data, offInt + 8) else size.toLong()
    val boxEnd = currentOffset + realSize
    if (boxEnd <= currentOffset || boxEnd > limit) break
    when (type) {
     "mdhd" -> {
      val ver = data[offInt + 8].toInt() and 0xFF
      // Same offsets as in mvhd: +20 for version 0 and +28 for version 1.
      track.timeScale = if (ver == 0) readInt(data, offInt + 20).toLong() else readInt(data, offInt + 28).toLong()
     }
     "hdlr" -> {
      // The hdlr handler type sits after version/flags and a 4-byte pre-defined field, i.e. 8
      // bytes into the payload. Values such as "vide" or "soun" end up in track.type.
      if (currentOffset + headerSize + 12 <= boxEnd) {
       track.type = String(data, currentOffset.toInt() + headerSize + 8, 4, Charsets.US_ASCII)
      }
     }
     "minf" -> {
      parseMinf(data, currentOffset + headerSize, boxEnd, track)
     }
    }
    currentOffset = boxEnd
   }
  }
  
  private fun parseMinf(data: ByteArray, offset: Long, end: Long, track: Track) {
   var currentOffset = offset
   val limit = minOf(end, data.size.toLong())
   while (currentOffset + 8 <= limit) {
    val offInt = currentOffset.toInt()
    val size = readInt(data, offInt)
    var headerSize = 8
    val type = String(data, offInt + 4, 4, Charsets.US_ASCII)
    if (size <= 0) break
    if (size == 1) headerSize = 16
    if (offInt + headerSize > data.size) break
    val realSize = if (size == 1) readLong(data, offInt + 8) else size.toLong()
    val boxEnd = currentOffset + realSize
    if (boxEnd <= currentOffset || boxEnd > limit) break
    if (type == "stbl") {
     parseStbl(data, currentOffset + headerSize, boxEnd, track)
    }
    currentOffset = boxEnd
   }
  }
  
  private fun parseStbl(data: ByteArray, offset: Long, end: Long, track: Track) {
   var currentOffset = offset
   val limit = minOf(end, data.size.toLong())
   while (currentOffset + 8 <= limit) {
    val offInt = currentOffset.toInt()
    val size = readInt(data, offInt)
    var headerSize = 8
    val type = String(data, offInt + 4, 4, Charsets.US_ASCII)
    if (size <= 0) break
    if (size == 1) headerSize = 16
    if (offInt + headerSize > data.size) break
    val realSize = if (size == 1) readLong(data, offInt + 8) else size.toLong()
    val boxEnd = currentOffset + realSize
    if (boxEnd <= currentOffset || boxEnd > limit) break
    when (type) {
     "stts" -> {
      // Each table payload starts with 4 bytes of version/flags, so the entry count is at
      // headerSize+4 and the entries start at headerSize+8. A count at or above the cap
      // (1,000,001, or 100,001 for stsc) leaves the table empty.
      val count = readInt(data, offInt + headerSize + 4)
      if (count >= 0 && count < 1000001) {
       val arr = LongArray(count * 2)
       for (i in 0 until count) {
        arr[i * 2] = readInt(data, offInt + headerSize + 8 + i * 8).toLong() // sample_count
        arr[i * 2 + 1] = readInt(data, offInt + headerSize + 12 + i * 8).toLong() // sample_delta
       }
       track.stts = arr
      }
     }
     "stss" -> {
      val count = readInt(data, offInt + headerSize + 4)
      if (count >= 0 && count < 1000001) {
       val arr = IntArray(count)
       for (i in 0 until count) {
        arr[i] = readInt(data, offInt + headerSize + 8 + i * 4)
       }
       track.stss = arr
      }
     }
     "stsc" -> {
      val count = readInt(data, offInt + headerSize + 4)
      if (count >= 0 && count < 100001) {
       for (i in 0 until count) {
        val base = offInt + headerSize + 8 + i * 12
        track.stsc.add(StscEntry(
         firstChunk = readInt(data, base),
         samplesPerChunk = readInt(data, base + 4),
         sampleDescId = readInt(data, base + 8)
        ))
       }
      }
     }
     "stsz" -> {
      // stsz has an extra sample_size field before the count. A non-zero value means every sample
      // has that size and no per-sample list follows.
      val fixed = readInt(data, offInt + headerSize + 4)
      val count = readInt(data, offInt + headerSize + 8)
      if (count >= 0 && count < 1000001) {
       if (fixed == 0) {
        val arr = IntArray(count)
        for (i in 0 until count) {
         arr[i] = readInt(data, offInt + headerSize + 12 + i * 4)
        }
        track.stsz = arr
       } else {
        track.fixedSampleSize = fixed
        track.stsz = IntArray(count) // sized to the sample count; unused while fixedSampleSize > 0
       }
      }
     }
     "stco" -> {
      val count = readInt(data, offInt + headerSize + 4)
      if (count >= 0 && count < 1000001) {
       val arr = LongArray(count)
       for (i in 0 until count) {
        arr[i] = readInt(data, offInt + headerSize + 8 + i * 4).toLong()
       }
       track.stco = arr
      }
     }
     "co64" -> {
      // co64 uses 8-byte offsets, so offsets from both stco and co64 end up in track.stco as
      // Longs.
      val count = readInt(data, offInt + headerSize + 4)
      if (count >= 0 && count < 1000001) {
       val arr = LongArray(count)
       for (i in 0 until count) {
        arr[i] = readLong(data, offInt + headerSize + 8 + i * 8)
       }
       track.stco = arr
      }
     }
    }
    currentOffset = boxEnd
   }
  }
  
  /**
   * Big-endian readers with no bounds checks. A read past the array throws, and init catches it.
   */
  private fun readInt(d: ByteArray, o: Int): Int =
   ((d[o].toInt() and 0xFF) shl 24) or ((d[o + 1].toInt() and 0xFF) shl 16) or
       ((d[o + 2].toInt() and 0xFF) shl 8) or (d[o + 3].toInt() and 0xFF)
  
  private fun readLong(d: ByteArray, o: Int): Long {
   var r = 0L
   for (i in 0 until 8) r = (r shl 8) or (d[o + i].toLong() and 0xFF)
   return r
  }
  
  fun getByteOffsetForTime(timeSec: Double): Long {
   // Prefers the first track that has sync samples, then any track. With no tracks the offset is
   // 0.
   val t = tracks.firstOrNull { it.stss.isNotEmpty() } ?: tracks.firstOrNull() ?: return 0L
   val targetTime = (timeSec * t.timeScale).toLong()
   
   var accTime = 0L
   var globalSampleCount = 0
   // Converts the target time to a 0-based sample number through stts. Example: timeScale 1000,
   // stts of 300 samples × 40, and timeSec 5.0 give target 5000 and sample 125. A time past the
   // end of the table yields the total sample count.
   for (i in 0 until t.stts.size / 2) {
    val count = t.stts[i * 2].toInt()
    val delta = t.stts[i * 2 + 1]
    if (accTime + count * delta > targetTime) {
     globalSampleCount += ((targetTime - accTime) / delta).toInt()
     break
    }
    accTime += count * delta
    globalSampleCount += count
   }
   
   // Snaps back to the nearest preceding sync sample. With stss [1, 61, 121, 181] and sample 125,
   // the search for 126 misses with insertion point 3, so index 2 is used and 1-based sample 121
   // is chosen. A target before the first sync sample uses stss[0].
   val targetSample1Based = if (t.stss.isEmpty()) {
    globalSampleCount + 1
   } else {
    val kIndex = Arrays.binarySearch(t.stss, 0, t.stss.size, globalSampleCount + 1)
    val finalK = if (kIndex < 0) maxOf(0, -kIndex - 2) else kIndex
    t.stss[finalK.coerceAtMost(t.stss.size - 1)]
   }
   
   val targetSampleIdx0Based = targetSample1Based - 1
   return getByteOffsetForSample(t, targetSampleIdx0Based)
  }
  
  /**
   * Finds the chunk holding the sample through stsc, then adds the sizes of the earlier samples in
   * that chunk to the chunk's stco offset.
   */
  private fun getByteOffsetForSample(t: Track, targetSample0Based: Int): Long {
   if (t.stco.isEmpty()) return 0L
   var sampleIdx = 0
   var chunkIdx = 0
   var stscIdx = 0
   
   // Example: stsc [(1,10),(5,8)], 20 chunks, target sample 47. The first run covers chunks 1..4
   // with 40 samples, which is too few, so sampleIdx becomes 40. The second run covers chunks
   // 5..20: skip = (47-40)/8 = 0, so chunkIdx = 4 (0-based) and sampleIdx stays 40.
   while (stscIdx < t.stsc.size) {
    val curr = t.stsc[stscIdx]
    stscIdx++
    val nextFirstChunk = if (stscIdx < t.stsc.size) t.stsc[stscIdx].firstChunk else t.stco.size + 1
    val span = nextFirstChunk - curr.firstChunk
    val samplesInRange = span * curr.samplesPerChunk
    
    if (sampleIdx + samplesInRange > targetSample0Based) {
     val pSkipChunks = (targetSample0Based - sampleIdx) / curr.samplesPerChunk
     chunkIdx = (curr.firstChunk - 1) + pSkipChunks
     sampleIdx += pSkipChunks * curr.samplesPerChunk
     break
    } else {
     sampleIdx += samplesInRange
    }
   }
   
   val finalChunkIdx = chunkIdx.coerceAtMost(t.stco.size - 1)
   var offset = t.stco[finalChunkIdx]
   
   // In that example, the sizes of samples 40..46 (seven samples) are added to stco[4]. Fixed-size
   // tracks add fixedSampleSize for each sample.
   var scan = sampleIdx
   while (scan < targetSample0Based) {
    val size = if (t.fixedSampleSize > 0) {
     t.fixedSampleSize.toLong()
    } else {
     val safeIdx = scan.coerceAtMost(t.stsz.size - 1)
     t.stsz[safeIdx].toLong()
    }
    offset += size
    scan++
   }
   return offset
  }
 }

 // ====================== ProxySession ======================

 class ProxySession(
  val sessionId: String,
  val originUrl: String,
  val headers: Map<String, String>,
  val concurrentWorkers: Int,
  val chunkSize: Int,
  cacheDir: File,
  val mediaFileName: String?,
  /** 起播位置（秒） */
  val initialPlaybackSec: Double = 0.0,
  /** 时长提示（秒） */
  val durationSecHint: Double = 0.0,
 ) {
  /**
   * Runs before raf below is opened, because initializers run in declaration order. The cache
   * directory must exist for RandomAccessFile to create the file.
   */
  init {
   cacheDir.mkdirs()
  }

  /**
   * One cache file per session id, shared by every request and worker of the session and deleted
   * by shutdown.
   */
  val cacheFile = File(cacheDir, "$sessionId.bin")
  /**
   * -1 until ensureInitialized succeeds. Most scheduling and waiting helpers do nothing while it
   * is not positive.
   */
  @Volatile var contentLength: Long = -1L
  /**
   * The header set that first gave a plausible length; chunk downloads send these headers.
   */
  @Volatile var upstreamHeaders: Map<String, String> = headers
  
  private val raf = RandomAccessFile(cacheFile, "rw")
  /**
   * Built from a moov box once one is found in the cache. While it is null, time-to-byte mapping
   * falls back to linear estimates.
   */
  private var mp4Parser: Mp4Parser? = null
  @Volatile var fastStartMp4: Boolean = false
  @Volatile var detectedContentType: String? = null

  /**
   * Once true, detectFastStartMp4 and probeFastStartLayoutForResume return the stored result
   * without downloading again.
   */
  @Volatile var layoutProbed: Boolean = false

  @Volatile var initialized: Boolean = false
  /**
   * The record of what the cache holds: an index maps to true only after all its bytes were
   * written. Waits, stats and the local file URI all read it.
   */
  val chunkReady = java.util.concurrent.ConcurrentHashMap<Int, Boolean>()
  val downloadQueue = PriorityBlockingQueue<ChunkTask>()
  /**
   * pendingTasks keeps the best queued priority per index, and activeDownloads the priority of a
   * download in progress. offerTask uses both to drop offers that are not more urgent. Superseded
   * entries stay in the queue and are skipped when polled.
   */
  private val pendingTasks = java.util.concurrent.ConcurrentHashMap<Int, Int>()
  private val activeDownloads = java.util.concurrent.ConcurrentHashMap<Int, Int>()
  /**
   * Number of background tasks (priority above -1100) currently downloading.
   */
  private val backgroundTaskCount = AtomicInteger(0)
  private val isShutdownRequested = AtomicBoolean(false)
  private val lastRequestedChunk = AtomicInteger(0)

  /**
   * Playback anchor: the byte position the player is believed to be at. Writes go through
   * playbackAnchorLock, and 0 means there is no anchor yet.
   */
  @Volatile private var lastPlaybackByte: Long = 0L
  @Volatile var startupTimingT0: Long = 0L
  /**
   * Debounce state for pumpPlaybackAt. The initial -1.0 means the first call never looks like a
   * repeat.
   */
  private var lastSeekPos: Double = -1.0
  private var lastSeekTime: Long = 0L

  private val resumeMdatHeadProbeDone = java.util.concurrent.atomic.AtomicBoolean(false)

  private val downloadStatsLock = Any()
  /**
   * Speed sampling state guarded by downloadStatsLock; see recordBytesDownloaded.
   */
  @Volatile private var lastDownloadSpeedSampleAtNs: Long = 0L
  @Volatile private var lastDownloadSpeedSampleBytes: Long = 0L
  @Volatile private var downloadSpeedBytesPerSec: Double = 0.0
  @Volatile private var downloadedBytesTotal: Long = 0L

  private val playbackAnchorLock = Any()
  private var warmUpPhaseTs: Long = 0L
  /**
   * Byte where mdat begins: 0 before the layout is known, and -1 when probing found none.
   */
  @Volatile private var mdatStartByte: Long = 0L

  /** 在途 upstream 请求数，受 upstreamFlightLock 保护 */
  private var upstreamInFlight = 0
  private val upstreamFlightLock = Any()

    /**
     * Cached pool in which the fixed workerLoop threads and any one-off tasks, such as the
     * full-download enqueuer, each get a named daemon thread.
     */
    private val executor: ExecutorService =
      Executors.newCachedThreadPool { runnable -> workerThreadFactory(this, runnable) }
  /**
   * Guards startFullDownload so the background full pass is planned at most once per session.
   */
  val fullDownloadStarted = AtomicBoolean(false)
  /**
   * Generation counter. performFastSeek and startFullDownload increment it, and a full-download
   * enqueuer stops offering tasks as soon as it sees a newer value.
   */
  private val backgroundDownloadVersion = AtomicInteger(0)
  /**
   * In-flight HTTP calls by chunk index, kept so performFastSeek can cancel them.
   */
  val ongoingCalls = ConcurrentHashMap<Int, Call>()

  /**
   * concurrentWorkers threads run workerLoop for the pool's lifetime; the cached pool adds threads
   * for the other tasks given to the executor. The threads start during construction, once the
   * properties declared above are set.
   */
  init {
   repeat(concurrentWorkers) { executor.execute(::workerLoop) }
  }

  /**
   * Rounds down to the chunk boundary; with 512 KiB chunks, 1,300,000 becomes 1,048,576.
   */
  private fun anchorChunkByteStart(filePos: Long): Long {
   val c = chunkSize.toLong()
   return (filePos / c) * c
  }

  /**
   * Look-ahead seconds for the resume window: 120 s when the duration hint is over 30 s, otherwise
   * 45 s.
   */
  private fun activePreBufferVlcSecHint(): Double {
   return if (durationSecHint > 30.0) 120.0 else 45.0
  }

  @Throws(InterruptedException::class)
  private fun acquireUpstreamSlot() {
   // Spins with 40 ms sleeps until the number of in-flight upstream requests is below the limit.
   // After shutdown it returns without taking a slot, and releaseUpstreamSlot keeps the counter
   // from going below 0.
   while (!isShutdownRequested.get()) {
    var acquired = false
    synchronized(upstreamFlightLock) {
     if (upstreamInFlight < maxUpstreamInFlight) {
      upstreamInFlight++
      acquired = true
     }
    }
    if (acquired) return
    Thread.sleep(40)
   }
  }


        /**
         * Initialization runs once under the session monitor, so concurrent serve calls wait for
         * the first one to finish. Non-resume sessions download the first 1 MiB while learning the
         * length; resume sessions only probe the length.
         */
        private fun ensureInitialized() {
            if (initialized) return
            synchronized(this) {
                if (initialized) return

                val filteredHeaders = filterUpstreamHeaders(originUrl, headers)
                // Header sets are tried from fullest to empty, and the first one that works is
                // kept in upstreamHeaders.
                val attemptSets = listOf(
                    "full" to headers,
                    "filtered" to filteredHeaders,
                    "minimal" to minimalUpstreamHeaders(),
                    "bare" to emptyMap<String, String>(),
                )
                var lastError: Exception? = null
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
                        // A resume probe returning a length under 8192 moves on to the next set
                        // without recording an error. If every set does this, the final throw is
                        // "missing Content-Length".
                        if (length < MIN_PLAYABLE_CONTENT_LENGTH) {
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
                        // Sizes the cache file to the full length so chunks anywhere in the file
                        // can be written at their offsets.
                        preallocateCacheToContentLength()
                        initialized = true
                        if (label != "full") {
                            Log.i("VideoStreamProxy", "probe ok with $label headers $sessionId length=$length")
                        }
                        return
                    } catch (e: Exception) {
                        // A failed attempt resets all derived state, including chunkReady, so the
                        // next header set starts clean.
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
                throw lastError ?: IllegalStateException("missing Content-Length")
            }
        }

        private fun bootstrapColdStart(headerSet: Map<String, String>) {
            // The first 1 MiB (bytes 0..1,048,575), split into 6 requests of 174,763 bytes, the
            // last one being 174,761 bytes.
            val bootstrapWindowEnd = 1_048_575L
            val length = try {
                fetchInitialWindowParallel(headerSet, 0L, bootstrapWindowEnd, PARALLEL_BOOTSTRAP_CHUNKS)
            } catch (e: Exception) {
                Log.w(
                    "VideoStreamProxy",
                    "bootstrap parallel failed session=$sessionId (${e.message}), fallback single range",
                )
                // Fallback: one request for the whole window. It must itself report a length of at
                // least 8192, or the parallel error is rethrown.
                val holderLength = AtomicLong(-1L)
                fetchUpstreamRangeIntoCache(0L, bootstrapWindowEnd, headerSet, holderLength)
                val length = holderLength.get()
                if (length < MIN_PLAYABLE_CONTENT_LENGTH) throw e
                contentLength = length
                upstreamHeaders = headerSet
                preallocateCacheToContentLength()
                initialized = true
                // Only chunks fully inside the window become ready. With 512 KiB chunks that is
                // chunks 0 and 1; with 2 MiB chunks it is none, unless the file is at most 1 MiB.
                markChunksReadyForByteRange(0L, min(bootstrapWindowEnd, length - 1L))
                // layoutProbed is set here, so warmUp skips its later layout probe and uses the
                // result parsed from this prefix.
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
            markChunksReadyForByteRange(0L, min(bootstrapWindowEnd, length - 1L))
            layoutProbed = true
            applyMp4LayoutFromDownloadedPrefix()
            logStartupTiming(
                "bootstrap-done",
                "fastStart=$fastStartMp4 mdatStart=$mdatStartByte written=${downloadedPrefixLength()}",
            )
        }

        /**
         * Queues the first 1 MiB at -1200 and waits up to 8 s. A timeout is only logged, and the
         * layout is parsed from whatever contiguous prefix is ready.
         */
        private fun detectFastStartMp4(): Boolean {
            if (layoutProbed) return fastStartMp4
            if (contentLength < MIN_PLAYABLE_CONTENT_LENGTH) return false
            val probeEnd = (min(LAYOUT_PROBE_BYTES, contentLength) - 1L)
            enqueueRangeForBytes(0L, probeEnd, -1200)
            try {
                waitForRange(0L, probeEnd, 8_000L)
            } catch (e: Exception) {
                Log.w("VideoStreamProxy", "fast-start probe partial $sessionId (${e.message})")
            }
            markWarmUpPhase("layout-probe-download-done", "probeEnd=$probeEnd")
            val available = downloadedPrefixLength()
            // Fewer than 32 contiguous bytes are too few to parse, so mdat is recorded as unknown.
            if (available < 32L) {
                mdatStartByte = -1L
                fastStartMp4 = false
                return false
            }
            synchronized(raf) {
                // Reads up to 8 MiB of the contiguous prefix; parseMp4Layout walks the top-level
                // boxes in it.
                val probeLen = min(8 * 1024L * 1024L, min(available, contentLength))
                val probe = ByteArray(probeLen.toInt())
                raf.seek(0)
                val probeRead = raf.read(probe)
                if (probeRead <= 8) {
                    mdatStartByte = -1L
                    fastStartMp4 = false
                    return false
                }
                val layout = parseMp4Layout(probe, probeRead)
                mdatStartByte = layout.mdatStartByte
                // Fast-start means moov was seen before mdat and the start of mdat is known.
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

        /**
         * Same parse as detectFastStartMp4, but without downloading and without setting
         * layoutProbed; callers set that flag.
         */
        private fun applyMp4LayoutFromDownloadedPrefix(): Boolean {
            val available = downloadedPrefixLength()
            if (available < 32L) {
                mdatStartByte = -1L
                fastStartMp4 = false
                return false
            }
            synchronized(raf) {
                // If an earlier parse found mdat, reading stops there; otherwise up to 8 MiB of
                // the prefix is read.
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
            return if (mime.contains("matroska") ||
                mime.contains("webm")
            ) {
                // Example: for a 30,000,000,000-byte MKV, contentLength/80 = 375,000,000, which is
                // above 256 MiB and under 512 MiB, so 375,000,000 is used.
                val adaptive = max(
                    STREAMING_PREFETCH_AHEAD_BYTES,
                    contentLength / 80,
                )
                min(ABSOLUTE_PREFETCH_AHEAD_CAP_BYTES, adaptive)
            } else {
                DEFAULT_PREFETCH_AHEAD_BYTES
            }
        }

        /**
         * Timeout for a response spanning [start, end]. Example with 512 KiB chunks: an 8 MiB
         * chunk-aligned span is 16 chunks, giving 40 s near the anchor and min(60 s, 64 s) = 60 s
         * away from it.
         */
        private fun computeWaitTimeoutMs(start: Long, end: Long): Long {
            val startChunk = (start / chunkSize).toInt()
            val endChunk = (end / chunkSize).toInt()
            val chunkCount = max(1, endChunk - startChunk + 1)
            val seekPosition = (start + end) / 2
            val anchor = playbackAnchorByte(seekPosition)
            // Near means the span's midpoint is within 24 chunks of the anchor (12 MiB at 512
            // KiB). With no anchor the midpoint serves as its own anchor, so the span counts as
            // near.
            val nearPlayback =
                abs(seekPosition - anchor) <= 24L * chunkSize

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

        /**
         * Turns an inclusive byte range into chunk offers. The end is clipped to the last byte,
         * and an end before the start offers nothing.
         */
        private fun enqueueRangeForBytes(start: Long, end: Long, priority: Int) {
            if (contentLength <= 0L) return
            val startChunk = (max(0L, start) / chunkSize).toInt()
            val endChunk = (min(end, contentLength - 1L) / chunkSize).toInt()
            for (index in startChunk..endChunk) {
                offerTask(index, priority)
            }
        }

        private fun enqueueResumeStartupBurst(centerChunk: Int) {
            enqueueSeekBurst(
                centerChunk = centerChunk,
                backward = 0,
                forward = RESUME_STARTUP_GAP_CHUNKS,
            )
        }

        /**
         * Priority rises by one per chunk of distance. For example, center 10 with backward 2 and
         * forward 3 offers 10 at -500, 9 and 11 at -501, 8 and 12 at -502, and 13 at -503. The
         * center is offered twice, and offerTask drops the second offer.
         */
        private fun enqueueSeekBurst(centerChunk: Int, backward: Int, forward: Int) {
            val maxChunk = ((contentLength - 1L) / chunkSize).toInt().coerceAtLeast(0)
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
         * Limits the window to maxChunkCount bytes. Example: start 100, end 20,000,000, total
         * 1,000,000,000 and a limit of 8,388,608 give 100..8,388,707. An end before the start
         * collapses the window to one byte.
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

        /**
         * Used on the resume path. Makes sure up to the first 1 MiB is cached, waiting at most 3
         * s, so the type can be sniffed and a moov at the head can be parsed.
         */
        private fun bootstrapHeadMp4BeforeWarmUp() {
            if (contentLength < MIN_PLAYABLE_CONTENT_LENGTH) return
            val headEnd = min(
                1_048_576L,
                contentLength,
            ) - 1L
            val headEndWait = warmUpBlockingEnd(headEnd)
            // Skips the download and the wait when chunk 0 is already ready.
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

        /**
         * Reported end of buffered data. Example with 512 KiB chunks: anchor 10,000,000 lies in
         * chunk 19. If chunks 19..25 are ready the result is 13,631,487; if chunk 19 is missing it
         * is 10,000,000.
         */
        private fun contiguousBufferedEndFromAnchor(): Long {
            if (contentLength <= 0L) return 0L
            val prefix = synchronized(playbackAnchorLock) {
                if (lastPlaybackByte > 0L) lastPlaybackByte else 0L
            }
            if (prefix <= 0L) {
                return min(downloadedPrefixLength(), contentLength)
            }
            val anchorChunk = (prefix / chunkSize).toInt()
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
            // readyEnd starts at start, so when the first chunk is not ready the result equals
            // start. Only preferredEnd < start gives -1.
            var readyEnd = start
            if (index <= lastIndex) {
                while (chunkReady.getOrDefault(index, false)) {
                    readyEnd = min((index + 1).toLong() * chunkSize - 1L, min(preferredEnd, contentLength - 1L))
                    if (index == lastIndex) break
                    index++
                }
            }
            return if (readyEnd >= start) readyEnd else -1L
        }

        /**
         * Queues the last 4 MiB at background priority 8 without waiting, for a moov stored at the
         * end of the file.
         */
        private fun enqueueTailMoovBackground() {
            if (contentLength < MIN_PLAYABLE_CONTENT_LENGTH) return
            val tailLen = min(MOOV_TAIL_PREFETCH_BYTES.toLong(), contentLength)
            val tailStart = max(0L, contentLength - tailLen)
            val tailEnd = contentLength - 1L
            Log.i("VideoStreamProxy", "warmUp tail background session=$sessionId range=$tailStart-$tailEnd")
            enqueueRangeForBytes(tailStart, tailEnd, 8)
        }

        private fun currentPlaybackAnchor(): Long =
            synchronized(playbackAnchorLock) { lastPlaybackByte }

        /**
         * Length of the run of ready chunks from byte 0. With chunks 0..2 ready and chunk 3
         * missing at 512 KiB, it is 1,572,864, capped at contentLength.
         */
        private fun downloadedPrefixLength(): Long {
            var idx = 0
            while (chunkReady.getOrDefault(idx, false)) {
                idx++
            }
            return min(idx.toLong() * chunkSize, contentLength)
        }

        /**
         * Downloads one chunk into the cache, writing each read at its offset under the raf lock.
         * Makes up to 5 attempts: 503/429 responses back off 250, 500, 750 and 1000 ms, other
         * errors retry after 200 ms, and cancelled transfers and the fifth failure are rethrown.
         */
        @Throws(IOException::class, InterruptedException::class)
        private fun downloadChunk(index: Int) {
            val chunkStart = index.toLong() * chunkSize
            val chunkEnd = min(chunkStart + chunkSize - 1L, contentLength - 1L)
            var attempt = 0
            while (attempt < 5) {
                // Each attempt holds one upstream slot, and the finally block returns it whether
                // the attempt succeeded or failed.
                acquireUpstreamSlot()
                val req = Request.Builder()
                    .url(originUrl)
                    .header("Range", "bytes=$chunkStart-$chunkEnd")
                    .apply {
                        upstreamHeaders.forEach { (k, v) -> header(k, v) }
                    }
                    .build()
                val call = httpClient.newCall(req)
                // Registered so performFastSeek can cancel this transfer; removed again in both
                // the catch and the finally block.
                ongoingCalls[index] = call
                try {
                    call.execute().use { resp ->
                        if (resp.code == 503 || resp.code == 429) {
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
        /**
         * Limit on in-flight chunk requests: concurrentWorkers kept within 1..12.
         */
        private val maxUpstreamInFlight: Int
            get() = minOf(12, maxOf(1, concurrentWorkers))

        /**
         * Caps a response at the last byte before mdat. Example: mdatStart 3,000,000 and
         * requestedEnd 9,437,183 give 2,999,999. With mdat unknown, only contentLength-1 caps it.
         */
        private fun fastStartMoovServeEnd(requestedEnd: Long): Long {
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
            // Splits [rangeStart, rangeEnd] into n nearly equal subranges, each fetched into the
            // cache on its own daemon thread.
            val n = maxOf(1, parts)
            val span = rangeEnd - rangeStart + 1
            val chunkSpan = ((span + n - 1) / n).toLong()
            val subranges = buildList {
                var s = rangeStart
                while (s <= rangeEnd) {
                    val e = minOf(s + chunkSpan - 1, rangeEnd)
                    add(s to e)
                    s = e + 1
                }
            }
            // The first response that reports a plausible total sets it; later responses leave it
            // unchanged.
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
                    isDaemon = true
                    start()
                }
            }
            // Waits at most 8 s for all subranges. An error from a single subrange only surfaces
            // when no subrange reported a length.
            if (!latch.await(8000, TimeUnit.MILLISECONDS)) {
                throw IllegalStateException("bootstrap parallel timeout session=$sessionId")
            }
            val len = totalHolder.get()
            if (len < MIN_PLAYABLE_CONTENT_LENGTH) {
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
            // Fetches one inclusive byte range and writes the body into the cache from start
            // onward. Records the file's total length in totalHolder if none is set yet.
            val builder = Request.Builder()
                .url(originUrl)
                .header("Range", "bytes=$start-$end")
            for ((key, value) in headerSet) {
                builder.header(key, value)
            }
            val request = builder.build()
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful && response.code != 206) {
                    throw IllegalStateException("bootstrap range $start-$end failed: ${response.code}")
                }
                // A plain 200 carries the full length in Content-Length instead of Content-Range.
                val total = parseContentRangeTotal(response.header("Content-Range"))
                    ?: if (response.code == 200) response.header("Content-Length")?.toLongOrNull() else null
                if (total != null && total >= MIN_PLAYABLE_CONTENT_LENGTH) {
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
                            synchronized(raf) {
                                raf.seek(position)
                                raf.write(buffer, 0, read)
                                position += read.toLong()
                                written += read
                            }
                        }
                    }
                }
                if (written <= 0) {
                    throw IllegalStateException("bootstrap range $start-$end wrote 0 bytes")
                }
                // For the range starting at byte 0, the first 16 cached bytes are sniffed; an
                // unknown format is only logged.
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
         * Any initial position above 0.1 s makes this a resume session, which changes how it
         * initializes and warms up.
         */
        private fun isResumeSession(): Boolean = initialPlaybackSec > 0.1

        private fun linearByteOffset(timeSec: Double, durationSec: Double): Long {
            val length = contentLength
            if (length <= 0L) return 0L
            // The ratio of time to a usable duration, clamped to 0..1, is converted to bytes and
            // kept within the file.
            val ratio = (timeSec / safeDurationHintSec(durationSec)).coerceIn(0.0, 1.0)
            return clampByte(timeRatioToByteOffset(ratio, length, detectedContentType ?: responseContentType()))
        }

        private fun logStartupTiming(phase: String, extra: String = "") {
            val t0 = startupTimingT0
            // Nothing is logged when no start time was recorded.
            if (t0 <= 0L) return
            val elapsed = SystemClock.elapsedRealtime() - t0
            val suffix = if (extra.isEmpty()) "" else " $extra"
            Log.i(TAG, "[StartupTiming] proxy.$phase session=$sessionId elapsedMs=$elapsed$suffix")
        }

        private fun markWarmUpPhase(phase: String, extra: String = "") {
            val now = SystemClock.elapsedRealtime()
            val delta = if (warmUpPhaseTs > 0L) now - warmUpPhaseTs else 0L
            warmUpPhaseTs = now
            logStartupTiming(
                "warmUp.$phase",
                "deltaMs=$delta${if (extra.isEmpty()) "" else " $extra"}",
            )
        }

        /**
         * Marks only chunks lying wholly inside [start, end]. With 512 KiB chunks, 0..1,048,575
         * marks chunks 0 and 1, while 100..1,048,575 marks only chunk 1. The last chunk counts as
         * whole when the range reaches contentLength-1.
         */
        private fun markChunksReadyForByteRange(start: Long, end: Long) {
            if (contentLength <= 0) return
            val safeEnd = end.coerceAtMost(contentLength - 1)
            val safeStart = start.coerceAtLeast(0L)
            for (i in (safeStart / chunkSize).toInt()..(safeEnd / chunkSize).toInt()) {
                val cs = i.toLong() * chunkSize
                val ce = minOf(cs + chunkSize - 1, contentLength - 1)
                if (cs >= start && ce <= safeEnd) chunkReady[i] = true
            }
        }

        /**
         * Requests starting in the first 2 MiB are treated as header reads.
         */
        private fun isMetadataHeadProbe(start: Long): Boolean {
            return start < (2 * 1024 * 1024)
        }

        /**
         * Requests starting in the last 16 MiB are treated as metadata reads (MKV cues, a moov at
         * the tail). They do not move the playback anchor and do not count toward buffer stats.
         */
        private fun isMetadataTailRange(start: Long, end: Long): Boolean {
            val length = contentLength
            return length > 0 && start >= length - 16 * 1024 * 1024
        }

        /**
         * An open-ended window near the end of the file that is shorter than min(4096, maxSpan) is
         * widened to the last maxSpan bytes. Example: "bytes=999999990-" on a 1,000,000,000-byte
         * MP4 gives 991,611,392..999,999,999 instead of ten bytes.
         */
        private fun expandNearEofOpenRange(
            window: Pair<Long, Long>,
            total: Long,
            maxSpan: Int,
        ): Pair<Long, Long> {
            val span = window.second - window.first + 1
            if (total <= 1 || span >= minOf(4096, maxSpan)) return window
            val newStart = (total - minOf(maxSpan.toLong(), total)).coerceAtLeast(0L)
            return clampRangeWindow(newStart, total - 1, total, maxSpan)
        }

        /**
         * Looks for moov in this order: the cached head (up to mdat for fast-start, else 8 MiB,
         * limited to the contiguous prefix); the last 4 MiB of the cache file, first as a box walk
         * and then as a backward byte scan; and finally the fast-start slice. All reads happen
         * under the raf lock.
         */
        private fun initMp4Parser() {
            if (contentLength < MIN_PLAYABLE_CONTENT_LENGTH) return
            synchronized(raf) {
                val head = downloadedPrefixLength()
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

                val tailLen = minOf(MOOV_TAIL_PREFETCH_BYTES.toLong(), contentLength).toInt()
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

        /**
         * Each served non-tail request moves the anchor and queues the window ahead of it.
         */
        private fun notePlaybackRequest(start: Long, end: Long) {
            if (isMetadataTailRange(start, end)) return
            updatePlaybackAnchor(start)
            val anchor = currentPlaybackAnchor()
            sustainNearbyDownload(if (anchor > 0) anchor else start)
        }

        /**
         * True when there is nothing to wait for; otherwise every chunk before mdat must be ready.
         */
        private fun isMoovHeadReady(): Boolean {
            if (!fastStartMp4 || mdatStartByte <= 0) return true
            return isRangeChunksReady(0, mdatStartByte - 1)
        }

        /**
         * Mid-playback means the anchor is past 8 MiB and more than 64 MiB before the end. For
         * example, 500,000,000 in a 2,000,000,000-byte file qualifies.
         */
        private fun isActiveMidPlayback(): Boolean {
            val anchor = currentPlaybackAnchor()
            return contentLength > 0 &&
                anchor > 8 * 1024 * 1024L &&
                anchor < contentLength - 64 * 1024 * 1024L
        }

        /**
         * Checks every chunk touching [start, end]. An empty range or an unknown length gives
         * false.
         */
        private fun isRangeChunksReady(start: Long, end: Long): Boolean {
            if (end < start || contentLength <= 0) return false
            val safeEnd = end.coerceAtMost(contentLength - 1)
            val fromChunk = (start / chunkSize).toInt()
            val toChunk = (safeEnd / chunkSize).toInt()
            if (fromChunk > toChunk) return true
            for (i in fromChunk..toChunk) {
                if (!chunkReady.getOrDefault(i, false)) return false
            }
            return true
        }

        /**
         * Walks the buffer's top-level boxes and builds the parser from the first moov that lies
         * entirely inside it. A moov cut off by the end of the buffer is skipped.
         */
        private fun findAndParseMoov(buf: ByteArray, len: Int): Boolean {
            var offset = 0L
            while (offset + 8 <= len) {
                val boxSize = readBoxSize(buf, offset.toInt(), len)
                if (boxSize <= 0) break
                val type = String(buf, offset.toInt() + 4, 4)
                if (type == "moov") {
                    val moovEnd = offset + boxSize
                    if (moovEnd <= len) {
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

        /**
         * Extends a request end by four chunks (2 MiB at 512 KiB), never past the last byte. serve
         * reports the padded end in Content-Range, so the client may receive more than it asked
         * for.
         */
        private fun padRangeEndForDemuxer(end: Long, total: Long): Long {
            return minOf(chunkSize.toLong() * 4 + end, total - 1)
        }

        /** Walks the top-level boxes and reports whether moov comes before mdat and where media data starts. */
        private fun parseMp4Layout(buf: ByteArray, read: Int): Mp4Layout {
            // Examples: an ftyp of 32 bytes, a moov of 2,000,000 bytes, then mdat gives (true,
            // 2,000,032); ftyp then mdat at 32 gives (false, 32); moov with no mdat in the buffer
            // gives (true, end of moov within the buffer); neither gives (false, -1).
            var offset = 0L
            var moovEnd = -1L
            var moovFound = false
            val limit = read.toLong()
            do {
                if (offset + 8 > limit) break
                val boxSize = readBoxSize(buf, offset.toInt(), read)
                if (boxSize <= 0L) break
                // A box smaller than 8 bytes steps 8 bytes ahead; a box longer than the buffer
                // steps to the end of the buffer.
                val step = if (boxSize < 8L) 8L else minOf(boxSize, limit - offset)
                val type = String(buf, offset.toInt() + 4, 4)
                if (type == "moov") {
                    if (moovEnd < 0L) moovEnd = offset + step
                    moovFound = true
                } else if (type == "mdat") {
                    return Mp4Layout(moovFound, if (moovEnd >= 0L) moovEnd else offset)
                }
                offset += step
            } while (offset <= limit)
            if (moovFound && moovEnd > 0L) {
                return Mp4Layout(true, moovEnd)
            }
            return Mp4Layout(false, -1L)
        }

        /**
         * Turns a Range header into an inclusive window. No header gives 0..min(total-1,
         * 7,340,031). "bytes=-1000" on 1,000,000 bytes gives 999,000..999,999. "bytes=5000000-" on
         * a large MP4 gives 5,000,000..13,388,607.
         */
        private fun parseRange(range: String?, total: Long): Pair<Long, Long> {
            if (range == null || !range.startsWith("bytes=")) {
                return clampRangeWindow(0L, minOf(total - 1, MAX_INITIAL_OPEN_RANGE_BYTES - 1L), total, MAX_INITIAL_OPEN_RANGE_BYTES)
            }
            val parts = range.removePrefix("bytes=").split("-", limit = 2)
            var maxSpan = MAX_RANGE_RESPONSE_BYTES
            // Suffix form "bytes=-N": serve the last N bytes.
            if (parts[0].isEmpty() && parts.size > 1 && parts[1].isNotEmpty()) {
                val suffixLength = parts[1].toLongOrNull() ?: 0L
                val suffixStart = maxOf(0L, total - suffixLength)
                return clampRangeWindow(suffixStart, MAX_RANGE_RESPONSE_BYTES + suffixStart - 1, total, MAX_RANGE_RESPONSE_BYTES)
            }
            var start = parts[0].toLongOrNull() ?: 0L
            // A start past the end is pulled back to the last byte rather than answered with 416.
            if (start >= total) {
                start = maxOf(0L, total - 1)
            }
            val openEnded = !(parts.size > 1 && parts[1].isNotEmpty())
            val contentType = detectedContentType ?: responseContentType()
            // The span cap depends on the request. It is 7 MiB for an open request from 0. It is 8
            // MiB for non-MKV types, for MKV requests from 0 with an end, and for MKV tail reads.
            // Other MKV requests keep 64 MiB.
            if (start == 0L && openEnded) {
                maxSpan = MAX_INITIAL_OPEN_RANGE_BYTES
            } else if ((!contentType.contains("matroska") && !contentType.contains("webm")) ||
                start <= 0L || isMetadataTailRange(start, total - 1)
            ) {
                maxSpan = MAX_SERVE_CHUNK_BYTES
            }
            // An explicit end is kept, but the window still caps it, so for "bytes=0-999999999" on
            // an MP4 parseRange returns only the first 8 MiB.
            val end = if (parts.size > 1 && parts[1].isNotEmpty()) {
                parts[1].toLongOrNull() ?: (total - 1)
            } else {
                minOf(maxSpan + start - 1, total - 1)
            }
            val window = clampRangeWindow(start, end, total, maxSpan)
            return if (openEnded) expandNearEofOpenRange(window, total, maxSpan) else window
        }

        /**
         * Re-centers downloading on a new position. With forceClear, the queue, the pending set
         * and the in-flight calls are dropped before the new work is queued. It waits for the
         * start chunk but only logs a timeout, and it returns true whenever the length is known.
         */
        private fun performFastSeek(startByte: Long, endByte: Long, timeoutMs: Long, forceClear: Boolean = true): Boolean {
            if (contentLength <= 0) return false
            
            val targetStart = clampByte(minOf(startByte, endByte))
            val targetEnd = clampByte(maxOf(startByte, endByte))
            val lastChunk = maxOf(0, ((contentLength - 1) / chunkSize).toInt())
            val firstChunk = (targetStart / chunkSize).toInt().coerceAtMost(lastChunk)
    
            if (forceClear) {
                // Bumping the generation stops a running full-download enqueuer. Nothing in this
                // class resets fullDownloadStarted, so that pass is not planned again.
                backgroundDownloadVersion.incrementAndGet()
                downloadQueue.clear()
                pendingTasks.clear()
                // workerLoop does not retry cancelled downloads. Chunks that are still needed come
                // back through the 250 ms re-offers of the wait loops and through the sustain
                // window queued below.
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
            // The first 2 MiB after the target are queued at the top priority. waitForChunkIndex
            // keeps re-offering the start chunk every 250 ms until it is ready or timeoutMs
            // passes.
            enqueueRangeForBytes(targetStart, anchorEnd, -2000)
            try {
                val anchorWait = System.currentTimeMillis() + timeoutMs
                waitForChunkIndex(firstChunk, anchorWait, -2000)
                // Also waits up to 1 s for the following chunk so playback has more than one chunk
                // of data; a timeout here is ignored.
                val nextAnchor = firstChunk + 1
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
                return if (lastPlaybackByte > 0L) lastPlaybackByte else fallbackCenter
            }
        }

        /**
         * Drops an offer for a ready chunk, or for one already active or queued at the same or a
         * more urgent priority. Example: a chunk queued at 8 and offered at -1200 is queued again
         * at -1200. The entry at 8 stays in the queue and is skipped when polled if the chunk is
         * by then ready or active.
         */
        private fun offerTask(idx: Int, priority: Int) {
            if (chunkReady.getOrDefault(idx, false)) return
            val active = activeDownloads[idx]
            if (active != null && priority >= active) return
            val queued = pendingTasks[idx]
            if (queued != null && priority >= queued) return
            pendingTasks[idx] = priority
            downloadQueue.offer(ChunkTask(idx, priority))
        }

        /**
         * Resume warm-up: computes the byte for initialPlaybackSec (with the parser when present,
         * otherwise linearly), anchors there, and queues the resume window plus a 4-chunk burst.
         * It then waits up to 20 s for the anchor chunk and runs the initial buffer download on
         * this thread.
         */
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
            synchronized(playbackAnchorLock) {
                lastPlaybackByte = centerByte
            }
            // The window runs from the start of the anchor's chunk to at least four chunks past
            // the anchor, or further for longer look-ahead.
            val block = resumePumpBlockRange(centerByte, activePreBufferVlcSecHint(), durationSec)
            Log.i(
                TAG,
                "prefetchResumePlayback enqueue session=$sessionId block=${block.start}-${block.end} " +
                    "anchorChunk=${centerByte / chunkSize}",
            )
            enqueueRangeForBytes(block.start, block.end, RESUME_PROBE_PRIORITY)
            enqueueResumeStartupBurst((centerByte / chunkSize).toInt())
            val anchorChunk = (centerByte / chunkSize).toInt()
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
            // startInitialBufferDownload sets the anchor again and can wait up to another 20 s, so
            // this method can block warm-up for about 40 s in total.
            startInitialBufferDownload()
        }

        private fun preallocateCacheToContentLength() {
            val contentLength = this.contentLength
            if (contentLength <= 0L) return
            try {
                synchronized(raf) {
                    // Only grows the file; an existing longer file keeps its length. A failure is
                    // logged, and chunks are still written at their offsets.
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
            val prefetchEnd = minOf(FAST_START_MDAT_PREFETCH_BYTES, contentLength) - 1L
            // Waits only on the first 1 MiB at most, for 3 s; the rest of the head, up to 64 MiB,
            // is left to the workers at priority -450.
            val waitEnd = warmUpBlockingEnd(minOf(LAYOUT_PROBE_BYTES, contentLength) - 1L)
            Log.i(
                TAG,
                "warmUp head blocking session=$sessionId wait=0-$waitEnd prefetch=0-$prefetchEnd/$contentLength",
            )
            enqueueRangeForBytes(0L, prefetchEnd, PRIORITY_FAST_START_HEAD)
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
            // Example: mdatStart 2,000,000 in a 1,000,000,000-byte file gives headEnd 6,194,303
            // (mdat start plus 4 MiB). A file under 64 MiB caps it at its own length.
            val headEnd =
                minOf(mdatStartByte + 4_194_304, minOf(FAST_START_MDAT_PREFETCH_BYTES, contentLength)) - 1L
            Log.i(
                TAG,
                "warmUp fast-start session=$sessionId waitMoov=0-$moovEnd prefetchMdat=" +
                    "$mdatStartByte-$headEnd/$contentLength",
            )
            enqueueRangeForBytes(0L, headEnd, PRIORITY_FAST_START_HEAD)
            markWarmUpPhase("prefetch-moov-wait-start", "moovEnd=$moovEnd")
            try {
                waitForRange(0L, moovEnd, 8_000L)
            } catch (e: Exception) {
                Log.w(TAG, "warmUp fast-start moov partial $sessionId (${e.message})")
            }
            markWarmUpPhase("prefetch-moov-wait-done", "headEnd=$headEnd")
            // The first 512 KiB of mdat, e.g. 2,000,000..2,524,287; the player's first frames come
            // from here.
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
            val tailLen = minOf(MOOV_TAIL_PREFETCH_BYTES.toLong(), contentLength)
            val tailStart = maxOf(0L, contentLength - tailLen)
            val tailEnd = contentLength - 1L
            Log.i(
                TAG,
                "warmUp tail blocking session=$sessionId suffix=-$tailLen range=$tailStart-$tailEnd/$contentLength",
            )
            // Pre-filled with the known length so the fetch does not replace it.
            val lengthHolder = AtomicLong(contentLength)
            val fetched =
                try {
                    fetchUpstreamRangeIntoCache(tailStart, tailEnd, upstreamHeaders, lengthHolder)
                    // The tail usually starts mid-chunk, so its first chunk is not marked. For a
                    // 1,000,000,000-byte file the tail starts at 995,805,696, inside chunk 1899,
                    // and chunks 1900 onward become ready.
                    markChunksReadyForByteRange(tailStart, tailEnd)
                    true
                } catch (e: Exception) {
                    Log.w(TAG, "warmUp tail fetch failed session=$sessionId (${e.message}), use workers")
                    enqueueRangeForBytes(tailStart, tailEnd, -500)
                    false
                }
            // After a failed direct fetch, only the last 1 MiB of the tail is waited on, for 3 s.
            val waitLen = minOf(LAYOUT_PROBE_BYTES, contentLength)
            val waitStart = maxOf(tailStart, contentLength - waitLen)
            if (!fetched) {
                try {
                    waitForRange(waitStart, tailEnd, 3_000L)
                } catch (e: Exception) {
                    Log.w(TAG, "warmUp tail partial $sessionId (${e.message})")
                }
            }
        }

        /**
         * Learns the file length without downloading the head window. It sends a HEAD request
         * first; if that fails or lacks a usable Content-Length, it sends a GET for bytes 0..65535
         * and reads the length from Content-Range (or from Content-Length on a 200). Lengths under
         * 8192 throw, so ensureInitialized moves on to the next header set.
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
                // The probe body is sniffed only for logging; an unknown format does not fail the
                // probe.
                if (bytes.size >= 8 && sniffContentType(bytes) == null) {
                    Log.w(TAG, "range probe unrecognized format, proceeding anyway: $sessionId")
                }
                probedContentLength
            }
        }


        /**
         * Resume path: probe the MP4 layout from the downloaded prefix, waiting up to 3 s
         * for its first 1 MB. Returns whether the file is fast-start MP4.
         */
        private fun probeFastStartLayoutForResume(): Boolean {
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


        /**
         * Box size from a top-level header: the 32-bit field, or the 64-bit size that follows when
         * the field is 1. Returns -1 when the header does not fit in len; a size of 0 is returned
         * as 0 and callers stop on it.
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
            // The first call only records a starting point; later calls fold in a new sample once
            // 0.5 s have passed. Example: a running 1,000,000 B/s and a new sample of 2,000,000
            // B/s give 1,350,000 B/s.
            if (byteCount <= 0) return
            synchronized(downloadStatsLock) {
                downloadedBytesTotal += byteCount.toLong()
                val nowNs = System.nanoTime()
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
                                    sampleSpeed * 0.35 + downloadSpeedBytesPerSec * 0.65
                                }
                        }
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
                upstreamInFlight = maxOf(0, upstreamInFlight - 1)
            }
        }

        /** Parser byte offset for the time, unless it strays too far from the linear estimate. */
        private fun resolveByteOffsetForTime(parser: Mp4Parser, timeSec: Double, durationSec: Double): Long {
            val contentLength = this.contentLength
            if (contentLength <= 0L) return 0L
            val parsedByte = clampByte(parser.getByteOffsetForTime(timeSec))
            val linearByte = linearByteOffset(timeSec, durationSec)
            // The tolerance is 30 s worth of bytes, kept within 64 MiB..512 MiB. A
            // 4,000,000,000-byte, 7200 s file gives about 16.7 MB, so 64 MiB applies;
            // 40,000,000,000 bytes over 3600 s gives 333,333,333.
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
            val ratio =
                (initialPlaybackSec / durationSecHint.coerceAtLeast(1e-4)).coerceIn(0.0, 1.0)
            return timeRatioToByteOffset(ratio, contentLength, detectedContentType ?: responseContentType())
        }

        /** Resume pump window: from the anchor's chunk start to at least four chunks past the anchor. */
        private fun resumePumpBlockRange(center: Long, aheadSec: Double, durationSec: Double): ByteBlockRange {
            val contentLength = this.contentLength
            // Example: 3,600,000,000 bytes, 3600 s and aheadSec 120 give 120,000,000 bytes ahead,
            // which is more than four 512 KiB chunks.
            val aheadBytes = maxOf(chunkSize.toLong() * 4, (aheadSec / durationSec * contentLength).toLong())
            val anchorStart = anchorChunkByteStart(center)
            val end = minOf(contentLength - 1L, center + aheadBytes)
            return ByteBlockRange(anchorStart, end)
        }

        /**
         * Resolution order: the stored type; then a sniff of the cached head once chunk 0 is
         * ready, stored for later calls; then a guess from the URL and file name.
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
            // Examples: NaN with a hint of 0 gives 1.0, and 200,000 gives 86,400.
            var duration = input
            if (duration.isInfinite() || duration.isNaN() || !(duration > 0.1)) {
                val hint = durationSecHint
                duration = if (!hint.isInfinite() && !hint.isNaN() && hint > 0.1) hint else 1.0
            }
            return duration.coerceIn(1.0, 86_400.0)
        }

        /**
         * Queues work for a served range: the start chunk at -2000, the rest of the range at
         * -1500, up to 64 MiB from the start at -1200, and up to 8 MiB plus one byte before it at
         * -500. Tail metadata requests only get their own range, at -500.
         */
        private fun scheduleChunksForRange(start: Long, end: Long) {
            val contentLength = this.contentLength
            if (contentLength <= 0L) return
            val safeStart = start.coerceAtLeast(0L)
            val lastByte = contentLength - 1L
            val safeEnd = minOf(end, lastByte)
            if (isMetadataTailRange(safeStart, safeEnd)) {
                enqueueRangeForBytes(safeStart, safeEnd, -500)
                return
            }
            val startChunk = (safeStart / chunkSize).toInt()
            val endChunk = (safeEnd / chunkSize).toInt()
            lastRequestedChunk.set(startChunk)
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
                // Example: start 20,000,000 queues 11,611,391..19,999,999 behind it.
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

        /**
         * Priority rises with distance from the first chunk (8, 9, 10, ...), so nearer chunks go
         * first, and all of them count as background.
         */
        private fun schedulePrefetchChunks(start: Long, end: Long) {
            if (contentLength <= 0L || end < start) return
            val startChunk = (start.coerceAtLeast(0L) / chunkSize).toInt()
            val endChunk = (minOf(end, contentLength - 1L) / chunkSize).toInt()
            if (startChunk > endChunk) return
            for (ci in startChunk..endChunk) {
                offerTask(ci, ci - startChunk + 8)
            }
        }

        /**
         * Sustain prefetch: looks at least 96 chunks ahead of the center, queues a burst around
         * the center, and queues a range at -502. That range reaches the larger of the look-ahead
         * end and 64 chunks past the center (96 for resume sessions).
         */
        private fun scheduleSustainPrefetch(centerByte: Long, linearSec: Double, durationSec: Double) {
            val contentLength = this.contentLength
            if (contentLength <= 0L || durationSec <= 0.1) return
            val aheadBytes =
                maxOf(chunkSize.toLong() * 96, (linearSec / durationSec * contentLength).toLong())
            val followBytes = chunkSize.toLong() * (if (isResumeSession()) 96 else 64)
            val aheadChunks = if (!isResumeSession()) 64 else 96
            val (preStart, preEnd) = seekForwardByteRange(centerByte, aheadBytes)
            val ranged = maxOf(preEnd, minOf(contentLength - 1L, followBytes + centerByte))
            enqueueSeekBurst((centerByte / chunkSize).toInt(), if (isResumeSession()) 0 else 4, aheadChunks)
            enqueueRangeForBytes(
                preStart,
                ranged,
                SUSTAIN_QUEUE_PRIORITY,
            )
        }

        /**
         * Range from the start of the center's chunk to center + aheadBytes, kept within the file.
         * Example with 512 KiB chunks: center 1,300,000 and 10,000,000 bytes ahead give
         * 1,048,576..11,300,000.
         */
        private fun seekForwardByteRange(centerByte: Long, aheadBytes: Long): Pair<Long, Long> {
            val contentLength = this.contentLength
            if (contentLength <= 0L) return 0L to 0L
            val lastByte = contentLength - 1L
            val center = centerByte.coerceIn(0L, lastByte)
            val centerChunk = (center / chunkSize).toInt()
            val centerChunkStart = minOf(centerChunk.toLong() * chunkSize, lastByte)
            val start = centerChunkStart
            val end = minOf(lastByte, maxOf(start, center + aheadBytes))
            return start to end
        }

        /**
         * Position-to-byte estimate. MKV/WebM use timeRatioToByteOffset; other types spread the
         * ratio linearly over mdat. Example: 1,000,000,000 bytes, mdatStart 2,000,000 and ratio
         * 0.5 give 501,000,000.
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
            if (cl <= start) return clampByte((r * cl).toLong())
            if (r <= 0.0) return start
            return clampByte(start + (r * (cl - start)).toLong())
        }

        /**
         * Playback stats leave out tail metadata and a fast-start head ending at or before
         * 5,000,000 bytes. For resume sessions they also leave out any chunk ending more than four
         * chunks before the start of the anchor's chunk.
         */
        private fun shouldIncludeInPlaybackBufferStats(start: Long, end: Long): Boolean {
            if (isMetadataTailRange(start, end)) return false
            if (fastStartMp4 && end <= FAST_START_MDAT_START_BYTES) return false
            if (isResumeSession()) {
                val anchor = lastPlaybackByte
                if (anchor > 0 && end < (anchor / chunkSize * chunkSize) - chunkSize.toLong() * 4) return false
            }
            return true
        }

        /**
         * UI stats apply the same filters without the resume cut-off, so chunks behind the anchor
         * still show.
         */
        private fun shouldIncludeInUiBufferStats(start: Long, end: Long): Boolean {
            if (isMetadataTailRange(start, end)) return false
            if (fastStartMp4 && end <= FAST_START_MDAT_START_BYTES) return false
            return true
        }

        /**
         * Sniffs the first 16 bytes of the cache file. Callers that depend on the result check
         * chunk 0 first, since these bytes may not be downloaded yet.
         */
        private fun sniffCachedContentType(): String? = synchronized(raf) {
            if (contentLength <= 0L) return@synchronized null
            val probe = ByteArray(16)
            raf.seek(0)
            val n = raf.read(probe)
            if (n <= 0) return@synchronized null
            sniffContentType(probe.copyOf(n))
        }

        /**
         * Plans a background download of the rest of the file, once per session. The start is
         * raised to the current anchor when one is set, and the offers run on the executor so the
         * caller does not wait.
         */
        private fun startFullDownload(fromByte: Long) {
            if (fullDownloadStarted.getAndSet(true)) return
            val cl = contentLength
            val anchor = currentPlaybackAnchor()
            val effectiveStart = if (anchor > 0) fromByte.coerceAtLeast(anchor) else fromByte
            if (cl <= 0L || effectiveStart >= cl) return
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
                // Example starting from chunk 0 with 2000 chunks: chunks 0..255 go in at -100. The
                // remaining 1744 are split into parts of 436: 256..691 at 8, 692..1127 at 9,
                // 1128..1563 at 10, and 1564..1999 at 11.
                if (total <= maxBuffer) {
                    for (idx in startIdx..endIdx) {
                        // Each offer rechecks shutdown and the generation, so a seek or a newer
                        // full pass stops this loop part-way through.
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
                    val partSize = (remainingTotal + partCount - 1) / partCount
                    for (part in 0 until partCount) {
                        val pStart = remainingStart + part * partSize
                        val pEnd = (pStart + partSize - 1).coerceAtMost(remainingEnd)
                        if (pStart > pEnd) continue
                        for (idx in pStart..pEnd) {
                            if (isShutdownRequested.get() || backgroundDownloadVersion.get() != fullDownloadVersion) return@execute
                            offerTask(idx, 8 + part)
                        }
                    }
                }
            }
        }

        /**
         * Queues the bytes for the first 4 s from initialPlaybackSec and waits for them. Uses the
         * parser when present, or a linear estimate for resumes past 30 s with a known duration;
         * otherwise it returns without queuing anything.
         */
        private fun startInitialBufferDownload() {
            val byteStart: Long
            val byteEnd: Long
            val parser = mp4Parser
            
            try {
                if (parser != null) {
                    val b0 = resolveByteOffsetForTime(parser, initialPlaybackSec, durationSecHint)
                    val b1 = resolveByteOffsetForTime(parser, initialPlaybackSec + INITIAL_BUFFER_DURATION_SEC, durationSecHint)
                    byteStart = clampByte(minOf(b0, b1))
                    byteEnd = clampByte(maxOf(b0, b1))
                } else if (isResumeSession() && initialPlaybackSec > 30.0 && durationSecHint > 30.0 && contentLength >= MIN_PLAYABLE_CONTENT_LENGTH) {
                    Log.w("VideoStreamProxy", "Mp4Parser not initialized, linear resume estimate session=$sessionId sec=$initialPlaybackSec")
                    byteStart = linearByteOffset(initialPlaybackSec, durationSecHint)
                    byteEnd = clampByte(linearByteOffset(initialPlaybackSec + INITIAL_BUFFER_DURATION_SEC, durationSecHint))
                } else {
                    Log.i("VideoStreamProxy", "Mp4Parser not initialized, skipping initial buffer download for session=$sessionId")
                    return
                }

                Log.i("VideoStreamProxy", "Starting initial buffer download: $byteStart - $byteEnd for time $initialPlaybackSec session=$sessionId")

                // The anchor moves to the window start so that the sustain window and the stats
                // follow it.
                synchronized(playbackAnchorLock) {
                    lastPlaybackByte = byteStart
                }

                // Download the initial buffer segment
                val span = byteEnd - byteStart + 1
                if (span <= 0) {
                    Log.w("VideoStreamProxy", "Initial buffer span is 0, startByte=$byteStart endByte=$byteEnd session=$sessionId")
                    return
                }
                // The window is queued as four equal parts at -1200, in order from the start; for
                // example, a span of 4,000,000 gives parts of 1,000,000.
                val chunks = 4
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
                sustainNearbyDownload(byteStart)
            } catch (e: Exception) {
                Log.e("VideoStreamProxy", "Failed to calculate initial buffer range for session=$sessionId", e)
            }
        }

        /**
         * Writes the 206 header block, then the body chunk by chunk, waiting for each chunk under
         * one shared deadline. The headers go out before any data, so a chunk timeout ends the
         * response short of its Content-Length, and the exception reaches serve.
         */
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
            resp.append("Content-Length: $rangeLen\r\n")
            resp.append(if (keepAlive) "Connection: keep-alive\r\n" else "Connection: close\r\n")
            resp.append("\r\n")
            out.write(resp.toString().toByteArray(Charsets.UTF_8))

            val deadline = System.currentTimeMillis() + timeoutMs
            val socketBuf = ByteArray(262144)
            var pos = serveStart
            while (pos <= serveEnd) {
                val chunkIdx = (pos / chunkSize).toInt()
                // The first chunk of the response waits at -2000, later chunks at -1500.
                waitForChunkIndex(chunkIdx, deadline, priority = if (pos == serveStart) -2000 else -1500)
                val srcFileEnd = (chunkIdx + 1).toLong() * chunkSize - 1L
                val segmentEnd = minOf(srcFileEnd, serveEnd)
                while (pos <= segmentEnd) {
                    // Copies the ready chunk in reads of up to 256 KiB, each taken under the raf
                    // lock so workers' writes cannot move the file pointer mid-read.
                    val want = minOf(262144L, segmentEnd - pos + 1).toInt()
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

        /**
         * Queues the window after the anchor: 128 MiB for MKV/WebM, 64 MiB otherwise. Priority is
         * -110 mid-playback and -210 otherwise, and both count as background in workerLoop. From a
         * chunk-aligned anchor, 64 MiB at 512 KiB is 129 chunk offers.
         */
        private fun sustainNearbyDownload(anchor: Long) {
            val cl = contentLength
            if (cl <= 0L) return
            val ct = detectedContentType ?: responseContentType()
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
            // Requires the contiguous prefix to reach mdat. Reads that prefix, finds the top-level
            // moov, and parses it with the slice ending no later than mdat.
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
                while (cursor + 8 <= n) {
                    val boxStart = cursor.toInt()
                    val boxSize = readBoxSize(probe, boxStart, n)
                    if (boxSize <= 0L) break
                    val boxType = String(probe, boxStart + 4, 4, Charsets.ISO_8859_1)
                    if (boxType == "moov") {
                        val sliceEnd = minOf(cursor + boxSize, mdatStartByte, n.toLong()).toInt()
                        if (sliceEnd > boxStart + 8) {
                            val moovOnly = probe.copyOfRange(boxStart, sliceEnd)
                            if (findAndParseMoov(moovOnly, moovOnly.size)) {
                                Log.i("VideoStreamProxy", "tryInitMp4ParserFromFastStartMoov ok session=$sessionId moovOffset=$cursor moovBytes=${moovOnly.size}")
                                return true
                            }
                        }
                        break
                    }
                    val skip = minOf(boxSize, (n - cursor))
                    if (skip <= 0L) break
                    cursor += skip
                }
                Log.w("VideoStreamProxy", "tryInitMp4ParserFromFastStartMoov: moov slice failed session=$sessionId read=$n mdatStart=$mdatStartByte")
                return false
            }
        }

        /**
         * Reads the box header at moovOffset in the cache and accepts sizes from 8 bytes to 64 MiB
         * that fit in the file. Builds the parser only when the type is moov. The caller holds the
         * raf lock.
         */
        @Throws(IOException::class)
        private fun tryParseMoovBoxAt(moovOffset: Long): Boolean {
            if (moovOffset < 0 || 8 + moovOffset > contentLength) return false
            val header = ByteArray(8)
            raf.seek(moovOffset)
            if (raf.read(header) < 8) return false
            val boxSize = readBoxSize(header, 0, 8)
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
            // A match at index i means the box header starts four bytes earlier, at tailStart + i
            // - 4. The scan runs from the end toward the start and stops at the first box that
            // parses.
            var i = tailRead - 4
            while (i > 3) {
                if (tailBuf[i] == 'm'.code.toByte() &&
                    tailBuf[i + 1] == 'o'.code.toByte() &&
                    tailBuf[i + 2] == 'o'.code.toByte() &&
                    tailBuf[i + 3] == 'v'.code.toByte()
                ) {
                    val fileOffset = tailStart + i - 4
                    if (tryParseMoovBoxAt(fileOffset)) return true
                }
                i--
            }
            return false
        }

        /** Moves the playback anchor to serveStart, ignoring metadata probes and backward jumps of 128 MiB or more. */
        private fun updatePlaybackAnchor(serveStart: Long) {
            // Example: with the anchor at 500 MiB, a request at 400 MiB moves it back, while one
            // at 300 MiB (200 MiB back) is ignored. A request in the first 2 MiB is ignored once
            // the anchor is past 16 MiB.
            if (isMetadataTailRange(serveStart, serveStart)) return
            if (isMetadataHeadProbe(serveStart) && currentPlaybackAnchor() > 16L * 1024 * 1024) return
            synchronized(playbackAnchorLock) {
                if (serveStart > lastPlaybackByte || lastPlaybackByte <= 0L || lastPlaybackByte - serveStart < 128L * 1024 * 1024) {
                    lastPlaybackByte = serveStart
                }
            }
        }

        /**
         * Throws IllegalStateException for a length under 8192, or, once chunk 0 is ready, for a
         * cached head that sniffs as no known format. warmUp then fails, and createSession
         * discards a newly created session.
         */
        private fun validateMediaPayload() {
            if (contentLength < MIN_PLAYABLE_CONTENT_LENGTH) error("implausible content length $contentLength")
            if (chunkReady.getOrDefault(0, false) && sniffCachedContentType() == null) error("invalid media payload")
            if (fastStartMp4) Log.i("VideoStreamProxy", "fast-start MP4 session=$sessionId (moov-at-head)")
        }

        /**
         * Polls every 20 ms until the chunk is ready, re-offering it at the given priority every
         * 250 ms (the first time immediately). Throws on the absolute deadline (epoch ms), on
         * shutdown, or on interrupt, restoring the interrupt flag in that case.
         */
        private fun waitForChunkIndex(chunkIndex: Int, deadlineMs: Long, priority: Int = -2000) {
            val waitStart = System.currentTimeMillis()
            var lastPrefetch = 0L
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
         * Same polling without throwing: returns false on deadline, shutdown or interrupt, and
         * re-offers at -1500.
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

        /**
         * For fast-start files, makes sure everything before mdat is cached before pumping,
         * waiting up to 8 s.
         */
        private fun waitForMoovHeadBeforePump(): Boolean {
            if (!fastStartMp4 || mdatStartByte <= 0) return true
            if (isMoovHeadReady()) {
                Log.i("VideoStreamProxy", "pump moov-head already ready session=$sessionId")
                return true
            }
            val end = mdatStartByte - 1
            enqueueRangeForBytes(0L, end, -1000)
            return try {
                waitForRange(0L, end, 8000L, priority = -1000)
                Log.i("VideoStreamProxy", "pump moov-head ready session=$sessionId range=0-$end")
                true
            } catch (e: Exception) {
                Log.w("VideoStreamProxy", "pump moov-head partial session=$sessionId (${e.message})")
                false
            }
        }

        /**
         * Waits for every chunk touching [start, end], in index order. Every 250 ms the first
         * missing chunk is re-offered at min(priority, -2000) and later missing ones at
         * min(priority, -1500). The deadline throws "chunk N timeout", naming the first missing
         * chunk.
         */
        private fun waitForRange(start: Long, end: Long, timeoutMs: Long, priority: Int = -1000) {
            val si = (start / chunkSize).toInt()
            val ei = (end / chunkSize).toInt()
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
         * Waits for the chunk holding start, and for up to 1 s for the next chunk when less than
         * half a chunk would be served from the first. Then returns the end of the contiguous
         * ready run. If the wait fails, the ready run is still returned when one exists; otherwise
         * the error is rethrown.
         */
        private fun waitForRangeOrPartial(start: Long, end: Long, timeoutMs: Long): Long {
            val chunkIndex = (start / chunkSize).toInt()
            val deadline = System.currentTimeMillis() + timeoutMs
            try {
                waitForChunkIndex(chunkIndex, deadline, priority = -2000)
                val nextIndex = chunkIndex + 1
                val currentChunkEnd = (nextIndex.toLong() * chunkSize) - 1
                val expectedLen = minOf(currentChunkEnd, minOf(end, contentLength - 1)) - start + 1
                if (expectedLen < chunkSize / 2 && nextIndex.toLong() * chunkSize <= end && nextIndex.toLong() * chunkSize < contentLength) {
                    try {
                        waitForChunkIndex(nextIndex, System.currentTimeMillis() + 1000L, priority = -1500)
                    } catch (e: Exception) {
                    }
                }
                val availableEnd = contiguousReadyEnd(start, end)
                return if (availableEnd >= start) availableEnd else start
            } catch (e: Exception) {
                val availableEnd = contiguousReadyEnd(start, end)
                if (availableEnd < start) throw e
                return availableEnd
            }
        }


    /** 续播锚点：排队锚点附近的连续块并等待锚点分片（10 秒）；超时后按已连续就绪的前向范围判断是否放行。 */
    private fun waitForResumeAnchorContiguousBlock(
      center: Long,
      aheadSec: Double,
      durationSec: Double,
    ): Boolean {
      val end = contentLength
      if (end <= 0L) {
        return false
      }
      // Example: 3,600,000,000 bytes, 3600 s and aheadSec 120 give want = 120,000,000. The
      // fallback passes when the ready run reaches center + min(12 chunks, want), i.e. 6 MiB past
      // the center at 512 KiB.
      val want =
          maxOf(
              chunkSize.toLong() * 4L,
              ((aheadSec / durationSec) * end.toDouble()).toLong(),
          )
      // 向锚点之前回看的字节数，当前为 0：范围总是从锚点所在分片的起始字节开始
      val backwardBytes = 0L
      val anchorRangeStart =
          if (backwardBytes > 0L) {
            maxOf(0L, center)
          } else {
            anchorChunkByteStart(center)
          }
      val e = minOf(end - 1L, center + want)
      enqueueRangeForBytes(anchorRangeStart, e, -1500)
      try {
        val anchorCi = (center / chunkSize).toInt()
        waitForChunkIndex(anchorCi, System.currentTimeMillis() + 10000L, -2000)
        Log.i("VideoStreamProxy", "pump anchor contiguous ready session=$sessionId chunk=$anchorCi")
        return true
      } catch (error: Exception) {
        // 根锚点未就绪：回退到连续块检查
        val contiguous = contiguousReadyEnd(anchorChunkByteStart(center), e)
        val needFwd = minOf(end - 1L, center + minOf(chunkSize.toLong() * 12L, want))
        val okForward = contiguous >= needFwd
        val okBack =
            if (backwardBytes <= 0L) {
              true
            } else {
              contiguousReadyEnd(anchorRangeStart, center) >= center
            }
        val ok = okForward && okBack
        Log.w(
            "VideoStreamProxy",
            "pump anchor contiguous partial session=$sessionId range=$anchorRangeStart-$e fwdOk=$okForward backOk=$okBack ok=$ok (${error.message})",
        )
        return ok
      }
    }

    /**
     * Seek 后的轻量锚点块：排队锚点后约 2 个分片，锚点分片就绪即放行（最多等 5 秒）。
     */
    private fun waitForSeekAnchorLightBlock(center: Long): Boolean {
      val end = contentLength
      if (end <= 0L) {
        return false
      }
      // Two chunks after the center. The fallback check needs the ready run to reach center plus
      // the same two chunks.
      val lightWant = chunkSize.toLong() * 2L
      // 向锚点之前回看的字节数，当前为 0：范围总是从锚点所在分片的起始字节开始
      val backwardBytes = 0L
      val anchorRangeStart =
          if (backwardBytes > 0L) {
            maxOf(0L, center)
          } else {
            anchorChunkByteStart(center)
          }
      val e = minOf(end - 1L, center + lightWant)
      enqueueRangeForBytes(anchorRangeStart, e, -2000)
      try {
        val anchorCi = (center / chunkSize).toInt()
        waitForChunkIndex(anchorCi, System.currentTimeMillis() + 5000L, -2000)
        Log.i("VideoStreamProxy", "pump seek light ready session=$sessionId chunk=$anchorCi")
        return true
      } catch (error: Exception) {
        // 轻锚点未就绪：回退到连续块检查
        val contiguous = contiguousReadyEnd(anchorChunkByteStart(center), e)
        val needFwd = minOf(end - 1L, center + minOf(chunkSize.toLong() * 6L, lightWant))
        val okForward = contiguous >= needFwd
        val okBack =
            if (backwardBytes <= 0L) {
              true
            } else {
              contiguousReadyEnd(anchorRangeStart, center) >= center
            }
        val ok = okForward && okBack
        Log.w(
            "VideoStreamProxy",
            "pump seek light partial session=$sessionId range=$anchorRangeStart-$e fwdOk=$okForward backOk=$okBack ok=$ok (${error.message})",
        )
        return ok
      }
    }

    /**
     * Seek 关键块：等待中心块 + 少量前向块落盘，前向最多等待 2 个分片。
     */
    private fun waitForSeekCritical(
        centerChunk: Int,
        backward: Int,
        forward: Int,
        timeoutMs: Long
    ) {
      // Throws from waitForChunkIndex if the center chunk or one of the forward chunks is not
      // ready before the shared deadline.
      val maxIndex = maxOf(0, ((contentLength - 1L) / chunkSize).toInt())
      val center = centerChunk.coerceAtMost(maxIndex)
      val cDeadline = System.currentTimeMillis() + timeoutMs
      val forwardCap = minOf(forward, 2)
      waitForChunkIndex(center, cDeadline, -2000)
      for (i in 1..forwardCap) {
        if (System.currentTimeMillis() > cDeadline) {
          break
        }
        val c = center + i
        if (c <= maxIndex) {
          waitForChunkIndex(c, cDeadline, -1500)
        }
      }
    }

    /** 与 [waitForSeekCritical] 类似，但不抛异常：中心块未就绪时返回 false，并尽量等待前后相邻分片。 */
    private fun waitForSeekCriticalSoft(
        centerChunk: Int,
        backward: Int,
        forward: Int,
        timeoutMs: Long
    ): Boolean {
      val maxIndex = maxOf(0, ((contentLength - 1L) / chunkSize).toInt())
      val center = centerChunk.coerceAtMost(maxIndex)
      // The center and neighbour chunks share one deadline. Once the center is ready the result is
      // true, even if neighbours time out.
      val cDeadline = System.currentTimeMillis() + timeoutMs
      if (!waitForChunkIndexSoft(center, cDeadline)) {
        return false
      }
      for (i in 1..forward) {
        if (System.currentTimeMillis() > cDeadline) {
          break
        }
        val c = center + i
        if (c <= maxIndex) {
          waitForChunkIndexSoft(c, cDeadline)
        }
      }
      for (i in 1..backward) {
        if (System.currentTimeMillis() > cDeadline) {
          break
        }
        val c = center - i
        if (c >= 0) {
          waitForChunkIndexSoft(c, cDeadline)
        }
      }
      return true
    }

    /**
     * Wrappers that let the executor run these session steps on its own threads.
     */
    private fun warmUpFullDownload(session: ProxySession) {
      session.startFullDownload(fromByte = 0L)
    }

    private fun warmUpInitialBuffer(session: ProxySession) {
      session.startInitialBufferDownload()
    }
    /** 同步预热的结束字节：min(preferredEnd, 1MiB-1, contentLength-1)。 */
    private fun warmUpBlockingEnd(preferredEnd: Long): Long =
        minOf(preferredEnd, minOf(1048575L, contentLength - 1L))

    private fun warmUpMatroska(contentType: String?) {
      Log.i(
          "VideoStreamProxy",
          "warmUp mkv session=$sessionId length=$contentLength workers=$concurrentWorkers chunkSize=$chunkSize",
      )
      // mkv：先等待文件头 [0,2MiB) 与文件尾 [尾 8MiB)；再起 [startFullDownload] 覆盖全长。
      // 续播且进度超过 120 秒时跳过头尾的阻塞等待；续播时先拉续播窗，再从锚点前 16MiB 起全量下载。
      val resumeSkipHeadTailBlock = isResumeSession() && initialPlaybackSec > 120.0
      // The head is the first 2 MiB, waited on for up to 12 s.
      val headEnd = minOf(2L * 1024L * 1024L, contentLength) - 1L
      if (headEnd >= 0) {
        enqueueRangeForBytes(0L, headEnd, -1200)
        if (!resumeSkipHeadTailBlock) {
          try {
            waitForRange(0L, headEnd, 12_000)
          } catch (e: Exception) {
            Log.w("VideoStreamProxy", "warmUp mkv head partial $sessionId (${e.message})")
          }
        }
      }
      // The tail is the last 8 MiB, waited on for up to 15 s.
      val tailLen = minOf(8L * 1024L * 1024L, contentLength)
      val tailStart = maxOf(0L, contentLength - tailLen)
      if (tailStart < contentLength) {
        enqueueRangeForBytes(tailStart, contentLength - 1L, -1200)
        if (!resumeSkipHeadTailBlock) {
          try {
            waitForRange(tailStart, contentLength - 1L, 15_000)
          } catch (e: Exception) {
            Log.w("VideoStreamProxy", "warmUp mkv tail partial $sessionId (${e.message})")
          }
        }
      }
      var fdResumeFrom = 0L
      if (isResumeSession() && initialPlaybackSec > 0.5 && durationSecHint > 0.5) {
        val bounded = safeDurationHintSec(durationSecHint)
        // Byte estimate for the resume time from timeRatioToByteOffset. It becomes the anchor, and
        // the 96 MiB after it are queued at -1200.
        val approxByte = timeRatioToByteOffset(initialPlaybackSec / bounded, contentLength, contentType)
        synchronized(playbackAnchorLock) { lastPlaybackByte = approxByte }
        val resumeEnd = minOf(contentLength - 1L, approxByte + 96L * 1024L * 1024L)
        enqueueRangeForBytes(approxByte, resumeEnd, -1200)
        val resumeBigCap = 128L * 1024L * 1024L
        val resumeBigFloor = 32L * 1024L * 1024L
        // Waits for 30 s worth of bytes, kept within 32..128 MiB. For example, 20,000,000,000
        // bytes over 7200 s gives 83,333,333. The wait lasts at most 15 s.
        val estBig =
            minOf(
                resumeBigCap,
                maxOf(resumeBigFloor, ((contentLength / bounded) * 30.0).toLong()),
            )
        val rLen = minOf(resumeEnd, approxByte + estBig)
        try {
          waitForRange(approxByte, rLen, 15_000)
        } catch (e: Exception) {
          Log.w("VideoStreamProxy", "warmUp mkv resume partial $sessionId (${e.message})")
        }
        fdResumeFrom = maxOf(0L, approxByte - 16L * 1024L * 1024L)
        Log.i(
            "VideoStreamProxy",
            "warmUp mkv resume session=$sessionId sec=$initialPlaybackSec byte=$approxByte blockEnd=$rLen skipHeadTailBlock=$resumeSkipHeadTailBlock",
        )
      }
      // startFullDownload raises its start to the anchor set above, so the background pass begins
      // at the resume byte unless the anchor has moved in the meantime.
      executor.execute { startFullDownload(fdResumeFrom) }
    }

    /**
     * 工作线程主循环：按优先级取出分片下载。优先级 > -1100 的后台任务并发数
     * 限制为 concurrentWorkers-1（至少 1），超出时重新入队稍后再试。
     */
    private fun workerLoop() {
      // The 200 ms poll timeout lets the loop notice shutdown even while the queue is empty.
      while (!isShutdownRequested.get()) {
        val task =
            try {
              downloadQueue.poll(200L, TimeUnit.MILLISECONDS)
            } catch (e: InterruptedException) {
              null
            }
        if (task == null) {
          continue
        }
        if (isShutdownRequested.get()) {
          return
        }
        // Stale entries for chunks that finished in the meantime are dropped here.
        if (chunkReady.getOrDefault(task.index, false)) {
          continue
        }
        val background = task.priority > -1100
        if (background) {
          // At most concurrentWorkers-1 background downloads run at once, leaving a worker free
          // for urgent work. An excess task goes back into the queue and the worker sleeps 50 ms.
          // With one worker the limit is 1.
          val maxBackground = maxOf(1, concurrentWorkers - 1)
          if (backgroundTaskCount.get() >= maxBackground) {
            pendingTasks[task.index] = task.priority
            downloadQueue.offer(task)
            Thread.sleep(50L)
            continue
          }
          backgroundTaskCount.incrementAndGet()
        }
        pendingTasks.remove(task.index)
        val activePriority = activeDownloads[task.index]
        // A task for a chunk already downloading at the same or a more urgent priority is dropped.
        // A more urgent task starts a second download of that chunk alongside the first.
        if (activePriority != null && task.priority >= activePriority) {
          if (background) {
            backgroundTaskCount.decrementAndGet()
          }
          continue
        }
        activeDownloads[task.index] = task.priority
        try {
          if (isShutdownRequested.get()) {
            return
          }
          downloadChunk(task.index)
          if (!isShutdownRequested.get()) {
            // The chunk is marked ready only after all its bytes were written, and never during
            // shutdown.
            chunkReady[task.index] = true
          }
        } catch (e: Exception) {
          if (isShutdownRequested.get()) {
            return
          }
          // Cancellations from performFastSeek are expected and only logged. Other failures, after
          // downloadChunk's own retries, wait 500 ms and re-offer the chunk at -1200, a foreground
          // priority.
          val canceled =
              e is IOException &&
                  (e.message?.contains("Canceled", ignoreCase = true) == true ||
                      e.message?.contains("stream was reset: CANCEL", ignoreCase = true) == true ||
                      e is InterruptedIOException ||
                      e.javaClass.simpleName == "StreamResetException")
          if (canceled) {
            Log.d("VideoStreamProxy", "chunk ${task.index} download canceled or reset")
          } else {
            Log.w(
                "VideoStreamProxy",
                "chunk ${task.index} failed session=$sessionId priority=${task.priority} type=${e.javaClass.simpleName}",
                e,
            )
            Thread.sleep(500L)
            offerTask(task.index, -1200)
          }
        } finally {
          activeDownloads.remove(task.index)
          if (background) {
            backgroundTaskCount.decrementAndGet()
          }
        }
      }
    }

    /**
     * Names each thread with the session id and a global counter, and makes it a daemon so it does
     * not keep the process alive. Exceptions after shutdown or from interrupts are logged at debug
     * level.
     */
    private fun workerThreadFactory(session: ProxySession, r: Runnable): Thread {
      val thread = Thread(r, "VideoStreamProxy-${session.sessionId}-${WORKER_THREAD_COUNTER.incrementAndGet()}")
      thread.isDaemon = true
      thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { t, e ->
        if (session.isShutdownRequested.get() || e is InterruptedException) {
          Log.d("VideoStreamProxy", "worker exit ${t.name}")
        } else {
          Log.w("VideoStreamProxy", "worker error ${t.name}", e)
        }
      }
      return thread
    }

    /**
     * Snapshot of the session's download state for the UI. segments merges ready chunks into
     * [start, endExclusive) runs. chunkSegments and allChunkSegments list single chunks, filtered
     * for playback and for the UI respectively. bufferedEndByte comes from
     * contiguousBufferedEndFromAnchor.
     */
    fun bufferProgressStats(): Map<String, Any> {
      val length = contentLength
      val speed: Double
      val dlBytes: Long
      // Speed and total are read together under the stats lock so both come from the same update.
      synchronized(downloadStatsLock) {
        speed = downloadSpeedBytesPerSec
        dlBytes = downloadedBytesTotal
      }
      if (initialized && length > 0L) {
        // Keys are sorted because mergeChunkIndicesToByteRanges expects ascending indices.
        val indices = chunkReady.filterValues { it }.keys.sorted()
        val merged = mergeChunkIndicesToByteRanges(indices, chunkSize, length)
          .filter { (s, e) -> shouldIncludeInPlaybackBufferStats(s, e) }
        val bufferedEnd = contiguousBufferedEndFromAnchor()
        val segmentMaps = merged.map { (s, e) -> mapOf("startByte" to s, "endByte" to e) }
        val chunkSegmentMaps =
          indices.mapNotNull { idx ->
            val start = idx.toLong() * chunkSize
            val end = minOf(length, start + chunkSize.toLong())
            if (!shouldIncludeInPlaybackBufferStats(start, end)) {
              null
            } else {
              mapOf("startByte" to start, "endByte" to end)
            }
          }
        val allChunkSegmentMaps =
          indices.mapNotNull { idx ->
            val start = idx.toLong() * chunkSize
            val end = minOf(length, start + chunkSize.toLong())
            if (!shouldIncludeInUiBufferStats(start, end)) {
              null
            } else {
              mapOf("startByte" to start, "endByte" to end)
            }
          }
        return mapOf(
          "available" to true,
          "contentLength" to length,
          "bufferedEndByte" to bufferedEnd,
          "segments" to segmentMaps,
          "chunkSegments" to chunkSegmentMaps,
          "allChunkSegments" to allChunkSegmentMaps,
          "downloadedBytesTotal" to dlBytes,
          "downloadBytesPerSec" to speed,
          "mdatStartByte" to mdatStartByte,
          "fastStartMp4" to fastStartMp4,
        )
      }
      // 尚未初始化，但已有下载数据：返回不含分段的统计
      if (speed > 0.0 || dlBytes > 0L) {
        return mapOf(
          "available" to true,
          "contentLength" to if (length > 0L) length else 0L,
          "bufferedEndByte" to 0L,
          "segments" to emptyList<Map<String, Long>>(),
          "chunkSegments" to emptyList<Map<String, Long>>(),
          "downloadedBytesTotal" to dlBytes,
          "downloadBytesPerSec" to speed,
        )
      }
      return mapOf("available" to false)
    }

    /**
     * The file is sized to the full length, but only ready chunks hold downloaded bytes.
     */
    fun localPlaybackFileUri(): String? {
      if (!initialized || contentLength <= 0L) {
        return null
      }
      return "file://${cacheFile.absolutePath}"
    }


        /**
         * Queues look-ahead for the current position without waiting. With a parser, the next
         * max(aheadSec, 4) seconds are queued at -100. In every case the anchor becomes pos ×
         * length, and at least 32 chunks ahead (16 MiB at 512 KiB) are queued at 8.
         */
        fun prefetchForPlayback(position01: Double, aheadSec: Double, durationSec: Double) {
            val contentLength = this.contentLength
            if (!initialized || contentLength <= 0L || durationSec <= 0.1) return
            val pos = position01.coerceIn(0.0, 1.0)
            val total = contentLength.toDouble()
            val anchorByte = (pos * total).toLong()

            val parser = mp4Parser
            if (parser != null && durationSec > 0.1) {
                val timeSec = pos * durationSec
                val start = resolveByteOffsetForTime(parser, timeSec, durationSec)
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

        /**
         * Seek preparation: initializes the session if needed, maps the position to a start and
         * end byte, then runs a forced-clear fast seek. Returns false only when initialization
         * fails or the length or duration is unusable.
         */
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
                // Without a parser the window is at least 48 MiB and at most
                // effectiveMaxPrefetchBytes. For example, 4,000,000,000 bytes over 7200 s with
                // aheadSec 60 predicts about 33 MB, so 48 MiB is used.
                val predicted = max(48 * 1024 * 1024.0, bytesPerSecond * aheadSec)
                val aheadBytes = min(effectiveMaxPrefetchBytes().toDouble(), predicted).toLong()
                ceil = min(contentLength - 1L, start + aheadBytes)
            }
            // The wait for the start chunk is timeoutSec kept within 5..30 s: 2 s gives 5000 ms
            // and 60 s gives 30,000 ms.
            val ms = (timeoutSec * 1000.0).toLong().coerceAtLeast(5000L).coerceAtMost(30_000L)
            return performFastSeek(start, ceil, ms, true)
        }

        /**
         * Position-driven re-centering, called repeatedly during playback. It debounces repeated
         * calls and maps the position to a start and end byte (2 or 4 s ahead with a parser, a
         * byte estimate without one). It then runs performFastSeek, cancelling old work only for a
         * non-lightweight jump.
         */
        fun pumpPlaybackAt(position01: Double, aheadSec: Double, durationSec: Double, lightweight: Boolean = false): Boolean {
            val now = System.currentTimeMillis()
            // A repeat of the same position within 500 ms returns true without doing anything. A
            // lightweight call within 100 ms and within 0.001 of the last position only re-offers
            // the chunk at the mapped byte.
            if (abs(position01 - lastSeekPos) < 0.00001 && now - lastSeekTime < 500) return true
            if (lightweight && abs(position01 - lastSeekPos) < 0.001 && now - lastSeekTime < 100) {
                val offset = sessionTimeRatioToByteOffset(position01)
                offerTask((offset / chunkSize).toInt(), -2000)
                return true
            }

            val previousSeekPos = lastSeekPos
            // The debounce state is updated before the readiness check, so a call made before
            // initialization still counts as the last position.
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
                // Without a parser, bytes per second are kept within 256 KiB..32 MiB. The window
                // is at least 16 MiB (lightweight) or 48 MiB, capped by effectiveMaxPrefetchBytes.
                val bytesPerSecond = (contentLength.toDouble() / safeDurationHintSec(durationSec)).coerceAtLeast(256.0 * 1024.0).coerceAtMost(32.0 * 1024.0 * 1024.0)
                val aheadMultiplier = if (lightweight) 16.0 else 48.0
                val predicted = max(aheadMultiplier * 1024.0 * 1024.0, bytesPerSecond * aheadSec)
                val aheadBytes = min(effectiveMaxPrefetchBytes().toDouble(), predicted).toLong()
                ceil = min(contentLength - 1L, start + aheadBytes)
            }

            // A move of more than two chunks from the previous position's byte cancels queued and
            // in-flight work, unless the call is lightweight. On the first call the previous
            // position is -1.0, which for MP4 maps to the start of mdat (or 0).
            val isLargeSeek = abs(start - sessionTimeRatioToByteOffset(previousSeekPos)) > chunkSize * 2
            val cancelOld = !lightweight && isLargeSeek

            Log.i("VideoStreamProxy", "pumpPlaybackAt session=$sessionId pos=$position01 lightweight=$lightweight largeSeek=$isLargeSeek start=$start")
            return performFastSeek(start, ceil, 10000L, cancelOld)
        }

        /**
         * Runs the startup sequence on the calling thread: initialize, then pick the type. From
         * there it takes the Matroska path, a background full download for unknown types, or the
         * MP4 path, which probes the layout, fetches the moov area, validates, builds the parser
         * and prepares the first buffer.
         */
        fun warmUp() {
            // Phase deltas are measured from the time createSession recorded.
            warmUpPhaseTs = startupTimingT0
            markWarmUpPhase("start")
            ensureInitialized()
            val type = responseContentType()
            detectedContentType = type
            if (type.contains("matroska") || type.contains("webm")) {
                warmUpMatroska(type)
                markWarmUpPhase("done")
                return
            }
            if (isResumeSession() && initialPlaybackSec > 0.5) {
                bootstrapHeadMp4BeforeWarmUp()
            }

            var looksMp4 = type.contains("video/mp4")
            // A moov already parsed during the resume head bootstrap marks the source as MP4 even
            // when the sniffed type does not.
            if (!looksMp4 && mp4Parser != null) {
                detectedContentType = "video/mp4"
                looksMp4 = true
                markWarmUpPhase("sniff-mp4-from-moov", "length=$contentLength")
            }
            if (!looksMp4) {
                markWarmUpPhase("warmUp-generic", "type=$type length=$contentLength")
                executor.execute({ warmUpFullDownload(this) })
                markWarmUpPhase("done")
                return
            }

            // A cold bootstrap has already set layoutProbed, so in practice this probe runs for
            // resume sessions.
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
                // For a non-fast-start file, moov is expected at the end, so the tail is fetched
                // first; cold starts then also warm the head.
                prefetchTailMoovBlocking()
                markWarmUpPhase("prefetch-tail-moov-done")
                if (!isResumeSession()) {
                    prefetchMdatHeadBlocking()
                    markWarmUpPhase("prefetch-mdat-head-blocking-done")
                }
            }
            validateMediaPayload()
            initMp4Parser()

            // Resumes past 30 s block on the resume window. Other sessions queue the first 4 s on
            // the executor and return.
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
                executor.execute({ warmUpInitialBuffer(this) })
            }
            markWarmUpPhase("done")
        }

        /**
         * Answers one request: parses the Range header, pads and caps the window, queues downloads
         * around it, then streams the bytes once their chunks are ready. Returns true when the
         * connection can serve another request.
         */
        @Throws(IOException::class)
        fun serve(socket: Socket, requestHeaders: Map<String, String>, headOnly: Boolean): Boolean {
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
                // Windows of 1 MiB or more, and degenerate ones, are padded by four chunks.
                // Example for a fast-start MP4 request "bytes=0-" with mdat at 3,000,000:
                // 0..7,340,031 is padded to 9,437,183, then cut below to 2,999,999.
                if (end <= start || (end - start) >= 1024 * 1024) {
                    end = padRangeEndForDemuxer(end, contentLength)
                }

                val want = end - start + 1L
                val mime = responseContentType()

                // HEAD answers with headers only and closes the connection.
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
                // Must run before the prefetch steps below, which read the anchor this call may
                // move.
                notePlaybackRequest(start, end)

                var effectiveEnd = end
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
                val splitThreshold = MAX_SERVE_CHUNK_BYTES.toLong()
                // Example: an MKV request from 100 MiB gets a 72 MiB window (64 MiB plus four 2
                // MiB chunks). It is cut to start..start + 9,437,183, and the 12 MiB after the cut
                // are queued as background prefetch.
                if (effectiveEnd - start + 1 > splitThreshold) {
                    val firstPartEnd = min(effectiveEnd, start + splitThreshold - 1 + SERVE_CHUNK_OVERLAP_BYTES)
                    effectiveEnd = firstPartEnd
                    // 后台预载余下部分，不阻塞当前请求
                    val restStart = firstPartEnd + 1
                    if (restStart <= end) {
                        schedulePrefetchChunks(restStart, min(end, restStart + PREFETCH_AFTER_SERVE_BYTES - 1))
                    }
                }

                // 2. 播放请求驱动预载
                scheduleChunksForRange(start, effectiveEnd)

                // 3. 常规预取 (Pre-fetch)
                val currentServeMime = responseContentType()
                val activeAnchor = currentPlaybackAnchor()
                val midPlayback = isActiveMidPlayback()

                val isMetadata = isMetadataTailRange(start, effectiveEnd) || (isMetadataHeadProbe(start) && activeAnchor > 16 * 1024 * 1024L)
                // Metadata reads during mid-playback get background priority 8, so they do not
                // compete with the chunks being played; other reads get -1200.
                val priority = if (isMetadata && midPlayback) 8 else -1200

                val nextPrefetchSizeThreshold = if (currentServeMime.contains("matroska") || currentServeMime.contains("webm")) min(64 * 1024 * 1024L, contentLength) else 8 * 1024 * 1024L
                val prefetchEnd = min(contentLength - 1L, start + nextPrefetchSizeThreshold)
                enqueueRangeForBytes(start, prefetchEnd, priority)

                // For non-fast-start files, a tail read or a read from byte 0 also queues the
                // tail: 8 MiB for MKV/WebM when not mid-playback, and 4 MiB at background priority
                // for other types.
                if (!fastStartMp4) {
                    if (isMetadataTailRange(start, effectiveEnd)) {
                        enqueueRangeForBytes(start, effectiveEnd, if (midPlayback) 8 else -1200)
                    } else if (start == 0L) {
                        if (currentServeMime.contains("matroska") || currentServeMime.contains("webm")) {
                            if (!midPlayback) {
                                val tailFetchSize = min(8 * 1024 * 1024L, contentLength)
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

                // Sustain follows the stored anchor when there is one, so a metadata read does not
                // pull the window to the tail.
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
                // The connection stays open for the next request.
                return true
            } catch (e: Exception) {
                // A client hanging up mid-stream is expected, for example after a seek; no error
                // response is attempted.
                if (e is SocketException && (e.message?.contains("Broken pipe", true) == true || e.message?.contains("Connection reset", true) == true)) {
                    Log.i("VideoStreamProxy", "serve client closed connection (Broken pipe) session=$sessionId")
                    return false
                }
                Log.w("VideoStreamProxy", "serve failed $sessionId", e)
                // The 500 response may fail, or may arrive after partial body data if headers were
                // already sent; its failure is ignored.
                try {
                    writeHttpResponse(socket, 500, "Internal Server Error", ByteArray(0), keepAlive = false)
                } catch (_: Exception) {
                }
                return false
            }
        }

        /**
         * Idempotent. Clears queued work and stops the executor without interrupting workers,
         * which exit on the flag within one 200 ms poll or after their current read. Waits up to 3
         * s, then closes and deletes the cache file. A worker still writing after that hits the
         * closed file and returns, because shutdown is set.
         */
        fun shutdown() {
            if (isShutdownRequested.getAndSet(true)) return
            // 1. 精简队列：清空之前积压的大量跳转任务，释出线程
            downloadQueue.clear()
            pendingTasks.clear()
            // 2. 停止引擎线程并等待
            executor.shutdown()
            try {
                executor.awaitTermination(3, TimeUnit.SECONDS)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
            // 3. 资源释放
            try { raf.close() } catch (_: Exception) {}
            try { if (cacheFile.exists()) cacheFile.delete() } catch (_: Exception) {}
        }

        companion object {
            /**
             * Entry point that takes the start byte in a Ref.LongRef.
             */
            internal fun startFullDownloadFrom(s: ProxySession, from: Ref.LongRef) = s.startFullDownload(from.element)

            private fun flushRun(
                chunkSize: Long,
                contentLength: Long,
                out: MutableList<Pair<Long, Long>>,
                start: Int,
                end: Int,
            ) {
                // Converts a run of chunk indices to [startByte, endByteExclusive), trimming the
                // last chunk to contentLength.
                val runStartByte = start.toLong() * chunkSize
                val runEndByteExclusive = min(contentLength, (end + 1).toLong() * chunkSize)
                if (runEndByteExclusive > runStartByte) {
                    out.add(runStartByte to runEndByteExclusive)
                }
            }

            /**
             * Merges ascending, distinct chunk indices into byte runs. Example: [0,1,2,5] with 512
             * KiB chunks and length 3,000,000 gives (0, 1,572,864) and (2,621,440, 3,000,000).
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

        /**
         * Result of parseMp4Layout; mdatStartByte is -1 when neither moov nor mdat was found.
         */
        data class Mp4Layout(
            val moovBeforeMdat: Boolean,
            val mdatStartByte: Long,
        )
    }
}
