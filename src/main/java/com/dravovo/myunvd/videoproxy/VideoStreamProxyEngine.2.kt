package com.dravovo.myunvd.videoproxy

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

// This file holds one section of the VideoStreamProxyEngine class: creating and
// looking up proxy sessions, playback helpers that delegate to them, and the
// ordering type for chunk tasks. Members declared in other sections that this
// section uses:
//   private fun createHlsSession(url: String, headers: Map<String, String>, sessionId: String, lanAccessible: Boolean, concurrentChunks: Int, initialPlaybackSec: Double, durationSec: Double): String
//   private fun hashSession(url: String, headers: Map<String, String>): String
//   private fun parseSessionId(requestTarget: String): String?
//   class ProxySession
//       fun bufferProgressStats(): Map<String, Any>
//       fun localPlaybackFileUri(): String?
//       fun prefetchForPlayback(position01: Double, aheadSec: Double, durationSec: Double)
//       fun prepareSeekForPlayback(position01: Double, aheadSec: Double, durationSec: Double, timeoutSec: Double): Boolean
//       fun pumpPlaybackAt(position01: Double, aheadSec: Double, durationSec: Double, lightweight: Boolean): Boolean
//       fun setStartupTimingT0(startupTimingT0: Long)
//       fun shutdown()
//       fun warmUp()
class VideoStreamProxyEngine {
    companion object {
        private const val TAG = "VideoStreamProxy"
        private const val PORT = 17654
        private const val CHUNK_SIZE = 512 * 1024
        private const val MAX_CONCURRENT = 12
        private const val MIN_CONCURRENT = 1

        private var appContext: Context? = null
        private var serverThread: Thread? = null
        private val started = AtomicBoolean(false)
        private val serverReady = AtomicBoolean(false)
        private val sessions = ConcurrentHashMap<String, ProxySession>()
        private val hlsSessions = ConcurrentHashMap<String, HlsProxySession>()
    }

    fun createSession(
        url: String,
        headers: Map<String, String>,
        concurrentChunks: Int,
        mediaFileName: String?,
        initialPlaybackSec: Double,
        durationSec: Double,
        lanAccessible: Boolean,
    ): String {
        // The id depends on url and headers, so identical requests share one session.
        val sessionId = hashSession(url, headers)
        if (isHlsStreamUrl(url)) {
            return createHlsSession(
                url, headers, sessionId, lanAccessible, concurrentChunks, initialPlaybackSec, durationSec,
            )
        }
        val t0 = SystemClock.elapsedRealtime()
        // Read before computeIfAbsent so that the cleanup below can tell whether this call created
        // the session.
        val existing = sessions.containsKey(sessionId)
        val lowerUrl = url.lowercase(Locale.US)
        // Substring match anywhere in the lowercased URL, query string included.
        val isMkv = lowerUrl.contains(".mkv") || lowerUrl.contains(".webm")
        // MKV/WebM sources use 2 MB chunks instead of the default chunk size.
        val workers = concurrentChunks.coerceIn(MIN_CONCURRENT, MAX_CONCURRENT)
        val chunkSize = if (isMkv) 2 * 1024 * 1024 else CHUNK_SIZE
        // An existing session with the same id is returned unchanged, so the worker count and
        // chunk size computed here apply only to a new session.
        val session = sessions.computeIfAbsent(sessionId) {
            ProxySession(
                sessionId,
                url,
                headers,
                workers,
                chunkSize,
                mediaFileName,
                initialPlaybackSec,
                durationSec,
            )
        }
        if (!existing) Log.i(TAG, "createSession session=$sessionId workers=$workers chunkSize=$chunkSize mkv=${lowerUrl.contains(".mkv")}")
        session.setStartupTimingT0(t0)
        Log.i(TAG, "[StartupTiming] proxy.createSession-start session=$sessionId isNew=${!existing}")
        try {
            session.warmUp()
            val elapsed = SystemClock.elapsedRealtime() - t0
            Log.i(TAG, "[StartupTiming] proxy.createSession-done session=$sessionId elapsedMs=$elapsed")
        } catch (e: Exception) {
            // Only a session created by this call is removed and shut down; one that already
            // existed stays for its earlier callers.
            if (!existing) {
                sessions.remove(sessionId)
                session.shutdown()
            }
            throw e
        }
        return buildProxySessionUrl(PORT, sessionId, lanAccessible)
    }

    fun ensureStarted(context: Context) {
        appContext = context.applicationContext
        // Lock-free fast path, repeated under the lock because another thread may finish startup
        // first.
        if (started.get() && serverReady.get()) return
        synchronized(this) {
            if (started.get() && serverReady.get()) return
            // If a thread was started but never became ready, no second thread is spawned; this
            // call only waits again.
            if (!started.get()) {
                val thread = Thread(
                    ProxyServerRunnable(4),
                    "VideoStreamProxyServer",
                )
                // Daemon, so the listener thread does not keep the process alive.
                thread.isDaemon = true
                thread.start()
                serverThread = thread
                started.set(true)
            }
            // Polls every 20 ms for up to 8 s, about 400 checks; check then throws
            // IllegalStateException if the listener is still not ready.
            val deadline = SystemClock.elapsedRealtime() + 8000
            while (!serverReady.get() && SystemClock.elapsedRealtime() < deadline) {
                Thread.sleep(20)
            }
            check(serverReady.get()) { "local proxy listener not ready on port $PORT" }
        }
    }

    fun getBufferProgress(proxyUrl: String): Map<String, Any> {
        val sessionId = parseSessionId(proxyUrl) ?: return mapOf("available" to false)
        // HLS sessions are looked up first; a plain session is consulted only when no HLS session
        // has this id.
        return hlsSessions[sessionId]?.bufferProgressStats()
            ?: sessions[sessionId]?.bufferProgressStats()
            ?: mapOf("available" to false)
    }

    fun localPlaybackUri(proxyUrl: String): String? {
        val sessionId = parseSessionId(proxyUrl) ?: return null
        return hlsSessions[sessionId]?.localPlaybackFileUri()
            ?: sessions[sessionId]?.localPlaybackFileUri()
    }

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
        // The id is removed from both maps because a session may live in either one.
        hlsSessions.remove(sessionId)?.shutdown()
        sessions.remove(sessionId)?.shutdown()
    }

    /**
     * Orders by ascending priority value, then ascending index: (index 5, priority 1) sorts before
     * (index 2, priority 3), and equal priorities run in index order.
     */
    data class ChunkTask(val index: Int, val priority: Int) : Comparable<ChunkTask> {
        override fun compareTo(other: ChunkTask): Int {
            val byPriority = priority - other.priority
            return if (byPriority != 0) byPriority else index - other.index
        }
    }

}
