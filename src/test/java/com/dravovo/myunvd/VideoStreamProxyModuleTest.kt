/*
 * Exercises VideoStreamProxyModule's bridge methods on top of VideoStreamProxyEngine.
 * resolveProxyUrl is driven through a latched Promise against a local HTTP origin. The sessions it
 * creates are then read from the engine's private sessions map by reflection, to check the headers
 * and worker count they store. The private bufferProgressStatsToWritableMap is also invoked by
 * reflection, to check which stats keys reach the JavaScript map and how numbers are converted.
 */
package com.dravovo.myunvd

import com.dravovo.myunvd.videoproxy.VideoStreamProxyEngine.ProxySession
import com.dravovo.myunvd.videoproxy.VideoStreamProxyEngine
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class VideoStreamProxyModuleTest {
    private val module = VideoStreamProxyModule(ReactApplicationContext(RuntimeEnvironment.getApplication()))

    /**
     * Records either the resolved value or the reject code, then releases a latch so the test
     * thread can block until the asynchronous bridge call answers.
     */
    private class Answer : Promise {
        private val done = CountDownLatch(1)
        var value: Any? = null
        var code: String? = null

        override fun resolve(value: Any?) {
            this.value = value
            done.countDown()
        }

        override fun reject(code: String, message: String?, throwable: Throwable?) {
            this.code = code
            done.countDown()
        }

        // Fails the test if no answer arrives within 60 seconds, instead of hanging.
        fun await() = apply { assertTrue(done.await(60, TimeUnit.SECONDS)) }
    }

    /** A local origin that serves [body] with Range support. */
    private fun origin(body: ByteArray): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val range = Regex("""bytes=(\d+)-(\d*)""").find(exchange.requestHeaders.getFirst("Range") ?: "")
            val start = range?.groupValues?.get(1)?.toInt() ?: 0
            val end = minOf(range?.groupValues?.get(2)?.toIntOrNull() ?: body.lastIndex, body.lastIndex)
            exchange.responseHeaders.add("Accept-Ranges", "bytes")
            if (range != null) exchange.responseHeaders.add("Content-Range", "bytes $start-$end/${body.size}")
            val head = exchange.requestMethod == "HEAD"
            exchange.responseHeaders.add("Content-Length", "${end - start + 1}")
            // Ranged requests get 206 and others 200. For HttpServer, -1 means no body, used for
            // HEAD, while 0 selects chunked output.
            exchange.sendResponseHeaders(if (range != null) 206 else 200, if (head) -1 else 0)
            if (!head) exchange.responseBody.use { it.write(body, start, end - start + 1) }
            exchange.close()
        }
        start()
    }

    private fun session(url: String): ProxySession {
        // The engine keeps sessions private, so the map is read reflectively. single fails unless
        // exactly one session has this origin URL, which is why each call uses a distinct query
        // suffix.
        val field = VideoStreamProxyEngine::class.java.getDeclaredField("sessions").apply { isAccessible = true }
        return (field.get(VideoStreamProxyEngine) as Map<*, *>).values.map { it as ProxySession }.single { it.originUrl == url }
    }

    @Test
    fun resolveProxyUrlDropsBlankHeadersFallsBackToFourChunksOnlyWhenAbsentAndRejectsWithProxyError() {
        val server = origin(ByteArray(256 * 1024) { (it * 7).toByte() })
        val base = "http://127.0.0.1:${server.address.port}/a.bin"
        val proxyUrls = mutableListOf<String>()
        fun resolve(url: String, headers: ReadableMap?, options: ReadableMap) =
            Answer().also { module.resolveProxyUrl(url, headers, options, it) }.await().also { (it.value as? String)?.let(proxyUrls::add) }
        try {
            // X-B is empty and X-C is null, and both must be dropped from the stored headers.
            val headers = Arguments.createMap().apply { putString("X-A", "x"); putString("X-B", ""); putNull("X-C") }
            val proxyUrl = resolve("$base?absent", headers, Arguments.createMap()).value as String
            assertTrue(proxyUrl, proxyUrl.matches(Regex("http://127\\.0\\.0\\.1:17654/v/[0-9a-f]{32}/media")))
            assertEquals(mapOf("X-A" to "x"), session("$base?absent").headers)
            // With no concurrentChunks option the session falls back to four workers.
            assertEquals(4, session("$base?absent").concurrentWorkers)

            resolve("$base?two", null, Arguments.createMap().apply { putDouble("concurrentChunks", 2.0) })
            assertEquals(2, session("$base?two").concurrentWorkers)

            // A concurrentChunks that is present but null is not treated as absent: the call is
            // rejected with PROXY_ERROR.
            val nullChunks = Arguments.createMap().apply { putNull("concurrentChunks") }
            assertEquals("PROXY_ERROR", resolve("$base?null", null, nullChunks).code)
            // Binding port 0 and closing the socket yields a port with no listener, so the origin
            // is unreachable.
            val closedPort = ServerSocket(0).use { it.localPort }
            assertEquals("PROXY_ERROR", resolve("http://127.0.0.1:$closedPort/gone.bin", null, Arguments.createMap()).code)
        } finally {
            proxyUrls.forEach(VideoStreamProxyEngine::releaseSession)
            server.stop(0)
        }
    }

    @Test
    fun bufferProgressKeepsOnlyAvailableWhenFalseDropsNegativeMdatAndAddsTimesOnlyInHlsMode() {
        // The converter is private, so it is looked up and invoked by reflection with a plain Map.
        val toWritable = VideoStreamProxyModule::class.java
            .getDeclaredMethod("bufferProgressStatsToWritableMap", Map::class.java).apply { isAccessible = true }
        fun progress(vararg stats: Pair<String, Any>) = (toWritable.invoke(module, mapOf(*stats)) as WritableMap).toHashMap()
        val noSegments = emptyList<Any>()

        // When available is false, every other key is dropped, contentLength included.
        assertEquals(mapOf("available" to false), progress("available" to false, "contentLength" to 10L))
        // Worked case: Long values come back as Doubles, a missing bufferedEndByte becomes 0.0,
        // and missing segment lists become empty lists. The negative mdatStartByte is left out,
        // and durationSec is not reported because hlsMode is false.
        assertEquals(
            mapOf(
                "available" to true, "contentLength" to 10.0, "bufferedEndByte" to 0.0,
                "segments" to listOf(mapOf("startByte" to 0.0, "endByte" to 9.0)),
                "chunkSegments" to noSegments, "allChunkSegments" to noSegments, "hlsMode" to false,
            ),
            progress(
                "available" to true, "contentLength" to 10L, "mdatStartByte" to -1L, "durationSec" to 60.0,
                "segments" to listOf(mapOf("startByte" to 0L, "endByte" to 9L)),
            ),
        )
        // In HLS mode durationSec and timelineSegments are added, with the integer startSec 0
        // converted to 0.0, and an mdatStartByte of zero is kept.
        assertEquals(
            mapOf(
                "available" to true, "contentLength" to 0.0, "bufferedEndByte" to 0.0, "segments" to noSegments,
                "chunkSegments" to noSegments, "allChunkSegments" to noSegments, "mdatStartByte" to 0.0,
                "hlsMode" to true, "durationSec" to 60.0, "timelineSegments" to listOf(mapOf("startSec" to 0.0, "endSec" to 6.0)),
            ),
            progress(
                "available" to true, "hlsMode" to true, "mdatStartByte" to 0L, "durationSec" to 60.0,
                "timelineSegments" to listOf(mapOf("startSec" to 0, "endSec" to 6.0)),
            ),
        )
    }
}
