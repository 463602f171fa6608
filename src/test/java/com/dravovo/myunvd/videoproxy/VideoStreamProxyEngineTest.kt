/*
 * Tests VideoStreamProxyEngine end to end. Sessions are created against an in-process HTTP origin
 * and fetched through the local proxy on port 17654 with OkHttp, and every returned range is
 * compared byte for byte with the origin's data. The companion builds that origin and synthetic
 * media: MP4 files with moov before or after mdat, an .mkv-named file, plain binaries and two HLS
 * playlists, one of them using byte ranges. The origin logs each request in hits, and tests read
 * it to see which methods, ranges and headers the engine sent, and in what order. The engine is a
 * singleton, so each test starts it first and releases its sessions afterwards.
 */
package com.dravovo.myunvd.videoproxy

import com.sun.net.httpserver.HttpServer
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class VideoStreamProxyEngineTest {
    private val engine = VideoStreamProxyEngine
    private val made = mutableListOf<String>()

    companion object {
        const val S = 25_000 // bytes per sample: 100 samples of 100 ms, two per chunk
        // Origin content keyed by request path, filled once in init.
        val files = ConcurrentHashMap<String, ByteArray>()
        // One entry per origin request, as "path method range sec=bool". It is shared by all
        // tests, so checks filter it by path.
        val hits = CopyOnWriteArrayList<String>()
        val http = OkHttpClient()

        /** The origin: serves [files] by path, honouring Range; /strict/ refuses Sec-Fetch-Mode. */
        val origin: HttpServer by lazy {
            // A backlog of 50 and a cached thread pool let the engine's parallel chunk workers
            // reach the origin at the same time.
            HttpServer.create(InetSocketAddress("127.0.0.1", 0), 50).apply {
                executor = Executors.newCachedThreadPool()
                createContext("/") { ex ->
                    val path = ex.requestURI.path
                    val range = ex.requestHeaders.getFirst("Range")
                    val secFetch = ex.requestHeaders.containsKey("Sec-Fetch-Mode")
                    hits.add("$path ${ex.requestMethod} $range sec=$secFetch")
                    val data = files[path]
                    // Unknown paths get 404. /strict/ paths get 403 whenever Sec-Fetch-Mode is
                    // sent, which drives the header-set fallback test.
                    if (data == null || (path.startsWith("/strict/") && secFetch)) {
                        ex.sendResponseHeaders(if (data == null) 404 else 403, -1)
                        ex.close()
                        return@createContext
                    }
                    val m = Regex("bytes=(\\d*)-(\\d*)").find(range ?: "")
                    var s = 0
                    var e = data.size - 1
                    if (m != null) {
                        val (a, b) = m.destructured
                        // The suffix form "bytes=-N" serves the last N bytes; for the
                        // 1,500,000-byte bin and -1000 that is bytes 1499000-1499999.
                        if (a.isEmpty()) s = data.size - b.toInt() else {
                            s = a.toInt()
                            if (b.isNotEmpty()) e = minOf(e, b.toInt())
                        }
                        ex.responseHeaders.add("Content-Range", "bytes $s-$e/${data.size}")
                    }
                    // HEAD always answers 200 with the full length, even when a Range was sent.
                    if (ex.requestMethod == "HEAD") {
                        ex.responseHeaders.add("Content-Length", "${data.size}")
                        ex.sendResponseHeaders(200, -1)
                    } else {
                        ex.sendResponseHeaders(if (m != null) 206 else 200, (e - s + 1).toLong())
                        ex.responseBody.write(data, s, e - s + 1)
                    }
                    ex.close()
                }
                start()
            }
        }
        val base get() = "http://127.0.0.1:${origin.address.port}"

        // Builds a box: a 4-byte big-endian size covering the 8-byte header plus the body, then
        // the type, then the parts in order.
        fun box(type: String, vararg parts: ByteArray): ByteArray {
            val body = parts.fold(ByteArray(0)) { a, b -> a + b }
            return ByteBuffer.allocate(8 + body.size).putInt(8 + body.size).put(type.toByteArray()).put(body).array()
        }

        // Packs each value as a 4-byte big-endian integer.
        fun ints(vararg v: Int): ByteArray = ByteBuffer.allocate(4 * v.size).apply { v.forEach { putInt(it) } }.array()

        /** moov of one video track: 100 samples of [S] bytes, keyframes 1, 6, 11 ..., chunks of 2 from [mdatData]. */
        fun moov(mdatData: Int) = box(
            "moov", box("mvhd", ints(0, 0, 0, 1000, 10_000), ByteArray(80)),
            box("trak", box("mdia", box("mdhd", ints(0, 0, 0, 1000, 10_000, 0)),
                box("hdlr", ints(0, 0), "vide".toByteArray(), ints(0, 0, 0)),
                box("minf", box("stbl", box("stts", ints(0, 1, 100, 100)),
                    box("stss", ints(0, 20, *IntArray(20) { it * 5 + 1 })),
                    box("stsc", ints(0, 1, 1, 2, 1)),
                    box("stsz", ints(0, 0, 100, *IntArray(100) { S })),
                    box("stco", ints(0, 50, *IntArray(50) { mdatData + it * 2 * S })))))),
        )

        val ftyp = box("ftyp", "isom".toByteArray(), ints(0x200), "isomiso2mp41".toByteArray())
        val payload = Random(7).nextBytes(100 * S)
        val mdat = box("mdat", payload)
        // Moov-last layout: the payload starts after ftyp and the 8-byte mdat header, so the chunk
        // offsets are built from ftyp.size + 8.
        val moovLast = ftyp + mdat + moov(ftyp.size + 8)
        // The moov's size does not depend on the offset values, so building it with 0 gives the
        // size used to place mdat after it.
        val moovSize = moov(0).size
        // Moov-first layout: the payload starts after ftyp, the whole moov and the mdat header.
        val moovFirst = ftyp + moov(ftyp.size + moovSize + 8) + mdat
        val mkv = byteArrayOf(0x1A, 0x45, 0xDF.toByte(), 0xA3.toByte()) + Random(8).nextBytes(3_000_000)
        val bin = Random(9).nextBytes(1_500_000)
        val ranged = Random(12).nextBytes(4000)

        init {
            files["/last.mp4"] = moovLast
            files["/first.mp4"] = moovFirst
            files["/resume.mp4"] = moovLast
            files["/v.mkv"] = mkv
            files["/other.bin"] = bin
            files["/strict/s.bin"] = bin
            files["/hls/p.m3u8"] = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\nseg0.ts\n#EXTINF:2.0,\nseg1.ts\n#EXT-X-ENDLIST\n".toByteArray()
            files["/hls/seg0.ts"] = byteArrayOf(0x47) + Random(10).nextBytes(999)
            files["/hls/seg1.ts"] = byteArrayOf(0x47) + Random(11).nextBytes(999)
            files["/hls/all.ts"] = ranged
            // Four 1000-byte ranges of one resource, at offsets 0, 1000, 2000 and 3000.
            files["/hls/br.m3u8"] = ("#EXTM3U\n#EXT-X-TARGETDURATION:2\n" +
                (0..3).joinToString("") { "#EXTINF:2.0,\n#EXT-X-BYTERANGE:1000@${it * 1000}\nall.ts\n" } + "#EXT-X-ENDLIST\n").toByteArray()
        }
    }

    /** Robolectric's clock stands still, so a listener that can't bind would wait forever: bound it here. */
    @Before
    fun startEngine() {
        val t = Thread { engine.ensureStarted(RuntimeEnvironment.getApplication()) }.apply { isDaemon = true }
        t.start()
        t.join(10_000)
        assertFalse("proxy listener not up on 17654", t.isAlive)
    }

    @After
    fun releaseAll() {
        // Releasing every session this test created keeps its state out of the singleton when the
        // next test runs.
        made.forEach { engine.releaseSession(it) }
    }

    /**
     * Each session uses four workers, the given start time and 10.0 as the last argument. The
     * proxy URL is recorded so releaseAll can free it.
     */
    private fun create(path: String, headers: Map<String, String> = emptyMap(), start: Double = 0.0): String =
        engine.createSession(base + path, headers, 4, null, start, 10.0).also { made += it }

    private class Reply(val code: Int, val range: String?, val length: String?, val body: ByteArray)

    /**
     * The body is read in full before the response is closed by use.
     */
    private fun fetch(url: String, range: String? = null, head: Boolean = false): Reply {
        val rb = Request.Builder().url(url)
        if (range != null) rb.header("Range", range)
        if (head) rb.head()
        return http.newCall(rb.build()).execute().use {
            Reply(it.code, it.header("Content-Range"), it.header("Content-Length"), it.body!!.bytes())
        }
    }

    /** The body is exactly the origin's bytes the Content-Range names; returns that range. */
    private fun assertExact(r: Reply, data: ByteArray): LongRange {
        assertEquals(206, r.code)
        // Parses "bytes s-e/total" and checks the total against the full origin size before
        // comparing the body with exactly that slice.
        val (s, e, t) = Regex("bytes (\\d+)-(\\d+)/(\\d+)").find(r.range!!)!!.destructured
        assertEquals(data.size.toLong(), t.toLong())
        assertArrayEquals(data.copyOfRange(s.toInt(), e.toInt() + 1), r.body)
        return s.toLong()..e.toLong()
    }

    private fun progress(url: String) = engine.getBufferProgress(url)

    /**
     * Polls every 20 ms on the wall clock until cond holds, and fails once ms have passed.
     */
    private fun waitUntil(ms: Long = 5000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            if (System.currentTimeMillis() > end) fail("timed out")
            Thread.sleep(20)
        }
    }

    /**
     * Takes the session id between "/v/" and the next slash.
     */
    private fun sid(url: String) = url.substringAfter("/v/").substringBefore("/")

    @Test
    fun servesOriginBytesForEveryRangeFormAndHead() {
        for ((path, data) in listOf("/last.mp4" to moovLast, "/first.mp4" to moovFirst, "/v.mkv" to mkv, "/other.bin" to bin)) {
            val url = create(path)
            assertTrue(url.matches(Regex("http://127\\.0\\.0\\.1:17654/v/[0-9a-f]{32}/media")))
            // An explicit closed range must come back exactly as asked.
            assertEquals(100_000L..100_999L, assertExact(fetch(url, "bytes=100000-100999"), data))
            assertEquals(0L, assertExact(fetch(url, "bytes=0-"), data).first)
            assertEquals(0L, assertExact(fetch(url), data).first)
            assertEquals(data.size - 1000L..data.size - 1L, assertExact(fetch(url, "bytes=-1000"), data))
            // An open range near the end is widened backwards; it still comes back exact.
            assertExact(fetch(url, "bytes=${data.size - 100}-"), data)
            // A ranged HEAD answers 206 with the requested span's Content-Range and
            // Content-Length.
            fetch(url, "bytes=0-99", head = true).let {
                assertEquals(206, it.code)
                assertEquals("bytes 0-99/${data.size}", it.range)
                assertEquals("100", it.length)
            }
            fetch(url, head = true).let {
                assertEquals(200, it.code)
                assertEquals("${data.size}", it.length)
            }
        }
        // The moov-first file's open request from 0 stops before mdat, so only its moov goes first.
        val first = create("/first.mp4")
        assertEquals(0L..(ftyp.size + moovSize - 1L), assertExact(fetch(first, "bytes=0-"), moovFirst))
        // A session resuming at 5 s probes the length with HEAD first, then serves the same way.
        assertExact(fetch(create("/resume.mp4", start = 5.0), "bytes=1500000-1500999"), moovLast)
        // hits is shared, so the first /resume.mp4 entry is this session's first origin request.
        assertTrue(hits.first { it.startsWith("/resume.mp4") }.startsWith("/resume.mp4 HEAD"))
    }

    @Test
    fun headerSetsAreTriedInOrderAndTheWorkingOneIsKept() {
        // The supplied header set includes Sec-Fetch-Mode, which /strict/ refuses with 403.
        val url = create("/strict/s.bin", mapOf("Sec-Fetch-Mode" to "cors", "X-Keep" to "1"))
        assertExact(fetch(url, "bytes=700000-700999"), bin)
        val strict = hits.filter { it.startsWith("/strict/") }
        // The first origin request still carried the refused header.
        assertTrue(strict.first().endsWith("sec=true"))
        // Once the filtered set worked, no request carries the refused header again.
        val firstOk = strict.indexOfFirst { it.endsWith("sec=false") }
        assertTrue(firstOk > 0 && strict.drop(firstOk).all { it.endsWith("sec=false") })
    }

    @Test
    fun unreachableOriginFailsCreateSession() {
        val port = ServerSocket(0).use { it.localPort }
        val url = "http://127.0.0.1:$port/gone.mp4"
        try {
            // An origin with no listener makes createSession throw.
            engine.createSession(url, emptyMap(), 2)
            fail("createSession succeeded")
        } catch (_: Exception) {
        }
        // Nothing was registered under the URL this failed source would have had.
        assertFalse(engine.isProxySessionUrl(engine.buildProxyUrlForSource(url, emptyMap())))
    }

    @Test
    fun buildProxyUrlGivesTheSessionUrlWithoutRegistering() {
        // The same pairs in a different insertion order.
        val ab = linkedMapOf("A" to "1", "b" to "2")
        val ba = linkedMapOf("b" to "2", "A" to "1")
        val built = engine.buildProxyUrlForSource("$base/other.bin", ab, allowDirectLocalFile = false)
        // The built URL depends on the header contents, not their order; changing one value
        // changes the URL.
        assertEquals(built, engine.buildProxyUrlForSource("$base/other.bin", ba))
        assertNotEquals(built, engine.buildProxyUrlForSource("$base/other.bin", mapOf("A" to "1", "b" to "3")))
        // Building a URL registers nothing, so the proxy answers 404 until createSession runs.
        assertEquals(404, fetch(built, "bytes=0-9").code)
        val url = engine.createSession("$base/other.bin", ba, 2).also { made += it }
        assertEquals(built, url)
        assertExact(fetch(built, "bytes=0-9"), bin)
    }

    @Test
    fun localPlaybackUriIsTheSessionCacheFile() {
        val url = create("/other.bin")
        // The cache file lives under cacheDir/video_stream_proxy and is named after the session id
        // with ".bin".
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "video_stream_proxy/${sid(url)}.bin")
        assertEquals("file://${file.absolutePath}", engine.localPlaybackUri(url))
        // The background download fills the file with the origin's bytes.
        waitUntil { file.readBytes().contentEquals(bin) }
        // An unknown session id yields null.
        assertNull(engine.localPlaybackUri("http://127.0.0.1:17654/v/${"0".repeat(32)}/media"))
    }

    @Test
    fun bufferProgressReportsLengthLayoutAndChunks() {
        val url = create("/first.mp4")
        val p = progress(url)
        assertEquals(true, p["available"])
        assertEquals(moovFirst.size.toLong(), p["contentLength"])
        assertEquals(true, p["fastStartMp4"])
        // For the moov-first file, mdat starts right after ftyp and the moov.
        assertEquals(ftyp.size + moovSize.toLong(), p["mdatStartByte"])
        // The 1 MiB bootstrap is on disk; ranges within 16 MiB of the end count as tail metadata.
        assertTrue((p["downloadedBytesTotal"] as Long) >= 1_048_576L)
        assertEquals(emptyList<Any>(), p["allChunkSegments"])
        // An unknown session reports only available=false.
        assertEquals(mapOf("available" to false), progress("http://127.0.0.1:17654/v/${"0".repeat(32)}/media"))
    }

    @Test
    fun prepareSeekFetchesTheSeekWindow() {
        val url = create("/last.mp4")
        // The seek goes through the moov's tables (9.05 s is keyframe 91, in the last stsc run).
        assertTrue(engine.prepareSeekPlayback(url, 0.905, 2.0, 10.0, 5.0))
        // Keyframe 91 is sample index 90, so its bytes start 90 samples into the mdat payload.
        val at = ftyp.size + 8L + 90 * S
        assertExact(fetch(url, "bytes=$at-${at + 999}"), moovLast)
        // A session id that does not exist makes the call return false.
        assertFalse(engine.prepareSeekPlayback("http://127.0.0.1:17654/v/none/media", 0.5, 2.0, 10.0, 5.0))
    }

    @Test
    fun pumpKeepsThePlaybackWindowComing() {
        val url = create("/last.mp4")
        // A live session returns true whether the last argument is false or true; an unknown one
        // returns false.
        assertTrue(engine.pumpPlaybackAt(url, 0.7, 2.0, 10.0, false))
        assertTrue(engine.pumpPlaybackAt(url, 0.75, 2.0, 10.0, true))
        assertFalse(engine.pumpPlaybackAt("http://127.0.0.1:17654/v/none/media", 0.5, 2.0, 10.0, false))
    }

    @Test
    fun prefetchQueuesTheBytesAhead() {
        val url = create("/last.mp4")
        // prefetchPlayback returns nothing, so this only shows that neither a live nor an unknown
        // session makes it throw.
        engine.prefetchPlayback(url, 0.8, 2.0, 10.0)
        engine.prefetchPlayback("http://127.0.0.1:17654/v/none/media", 0.5, 2.0, 10.0)
    }

    @Test
    fun releaseShutsTheSessionAndDeletesItsCache() {
        val url = create("/other.bin")
        val file = File(engine.localPlaybackUri(url)!!.removePrefix("file://"))
        engine.releaseSession(url)
        assertFalse(engine.isProxySessionUrl(url))
        assertFalse(file.exists())
        // After release the proxy answers 404 for the old URL.
        assertEquals(404, fetch(url, "bytes=0-9").code)
    }

    @Test
    fun hlsSessionServesPlaylistAndCachesSegments() {
        val url = create("/hls/p.m3u8")
        // Creating an HLS session fetches the playlist at once.
        assertTrue(hits.any { it.startsWith("/hls/p.m3u8 GET") })
        // Segment ids are hashResource of the absolute segment URL, and the rewritten playlist
        // contains them.
        val id0 = hashResource("$base/hls/seg0.ts")
        val id1 = hashResource("$base/hls/seg1.ts")
        val playlist = fetch(url)
        assertEquals(200, playlist.code)
        assertTrue(String(playlist.body).contains(id0))
        // The rewritten playlist indexed the segments; a seek to 0 s waits for the first.
        assertTrue(engine.prepareSeekPlayback(url, 0.0, 2.0, 4.0, 5.0))
        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "video_stream_proxy/${sid(url)}")
        // Preparing the seek left segment 0 in the session's cache directory, under its id.
        assertArrayEquals(files["/hls/seg0.ts"], File(dir, id0).readBytes())
        // SessionTask with any action but 0 downloads one segment of an HLS session.
        val field = VideoStreamProxyEngine::class.java.getDeclaredField("hlsSessions").apply { isAccessible = true }
        val hls = (field.get(engine) as Map<*, *>)[sid(url)]!!
        // seg1 was not cached before this task; afterwards both segments are on disk, so
        // downloadedSegmentCount is 2.
        SessionTask(hls, id1, 1).run()
        assertArrayEquals(files["/hls/seg1.ts"], File(dir, id1).readBytes())
        assertEquals(2, progress(url)["downloadedSegmentCount"])
    }

    @Test
    fun byteRangePlaylistServesEachRangeAsItsOwnResourceAndPlaysLocally() {
        val url = create("/hls/br.m3u8")
        // The proxy serves each range alone, so every rewritten tag starts at 0.
        val tags = String(fetch(url).body).lines().filter { it.startsWith("#EXT-X-BYTERANGE") }
        assertEquals(List(4) { "#EXT-X-BYTERANGE:1000@0" }, tags)
        // Byte-range resources are keyed by URL plus range; offset 2000 with length 1000 is the
        // third range.
        val id2 = hashResourceWithByteRange("$base/hls/all.ts", HlsByteRangeSpec(2000, 1000))
        // Bytes 0-999 of that resource are origin bytes 2000-2999.
        assertArrayEquals(ranged.copyOfRange(2000, 3000), fetch("http://127.0.0.1:17654/v/${sid(url)}/$id2", "bytes=0-999").body)
        // Once every range is cached, the local playlist lists each cached file once, under one duration tag.
        engine.prefetchPlayback(url, 0.0, 8.0, 8.0)
        waitUntil { progress(url)["cachedSegmentCount"] == 4 }
        val local = File(URI(engine.localPlaybackUri(url)!!)).readLines()
        assertEquals(List(4) { "#EXTINF:2.0," }, local.filter { it.startsWith("#EXTINF") })
        // Index 3 of the local playlist is a file URI holding origin bytes 1000-1999.
        assertArrayEquals(ranged.copyOfRange(1000, 2000), File(URI(local[3])).readBytes())
    }

    @Test
    fun sessionTaskActionZeroDownloadsTheWholeFileFromItsOffset() {
        val url = create("/first.mp4")
        val field = VideoStreamProxyEngine::class.java.getDeclaredField("sessions").apply { isAccessible = true }
        val session = (field.get(engine) as Map<*, *>)[sid(url)] as VideoStreamProxyEngine.ProxySession
        // Creating the session alone has not started the full download.
        assertFalse(session.fullDownloadStarted.get())
        // Action 0 with a fresh LongRef starts the full download.
        SessionTask(session, Ref.LongRef(), 0).run()
        assertTrue(session.fullDownloadStarted.get())
        // The index of the chunk holding the last byte; once chunks 0 through it are ready, the
        // whole file is cached.
        val lastChunk = (moovFirst.size - 1) / session.chunkSize
        waitUntil { (0..lastChunk).all { session.chunkReady[it] == true } }
        assertExact(fetch(url, "bytes=2000000-2000999"), moovFirst)
    }

    @Test
    fun engineCallsFindInvalidateAndShutDownSessions() {
        val url = create("/other.bin")
        val id = sid(url)
        assertTrue(engine.isProxySessionUrl(url))
        // The id after "/v/" is matched in relative paths as well as full proxy URLs.
        assertTrue(engine.isProxySessionUrl("/v/$id/seg.ts?x=1"))
        // A cache file path named "<id>.bin" also counts as a session URL.
        assertTrue(engine.isProxySessionUrl("file:///data/cache/video_stream_proxy/$id.bin"))
        assertFalse(engine.isProxySessionUrl("http://127.0.0.1:17654/x/$id/media"))
        // A different path prefix, or an empty segment after "/v/", does not match.
        assertFalse(engine.isProxySessionUrl("/v//$id"))
        // Spaces around the id are trimmed before invalidation.
        engine.invalidateSession(" $id ")
        assertFalse(engine.isProxySessionUrl(url))
        val again = create("/other.bin")
        // shutdown drops every session, including ones created after the earlier invalidation.
        engine.shutdown()
        assertFalse(engine.isProxySessionUrl(again))
        // The engine starts again after a shutdown and serves a new session.
        startEngine()
        assertExact(fetch(create("/other.bin"), "bytes=5-9"), bin)
    }

    @Test
    fun mp4ParserGivesTheKeyframeOffsetAtOrBeforeATime() {
        val data = ftyp.size + 8
        // Parses only the moov, whose chunk offsets begin at data.
        val parser = VideoStreamProxyEngine.Mp4Parser(moov(data))
        assertEquals(data.toLong(), parser.getByteOffsetForTime(0.0))
        // 0.75 s is sample 8; its keyframe is sample 6, the second sample of chunk 3.
        assertEquals(data + 5L * S, parser.getByteOffsetForTime(0.75))
        // 9.95 s falls in sample 100, whose keyframe 96 is the second sample of chunk 48, so it
        // sits 95 samples in.
        assertEquals(data + 95L * S, parser.getByteOffsetForTime(9.95))
    }

    @Test
    fun hashSessionComparatorOrdersEntriesByKeyIgnoringCase() {
        // Sorting by key while ignoring case puts a and b before C.
        val entries = linkedMapOf("b" to 1, "C" to 2, "a" to 3).entries.sortedWith(HashSessionComparator())
        assertEquals(listOf("a", "b", "C"), entries.map { it.key })
        // Keys that differ only in case compare equal, whatever their values.
        assertEquals(0, HashSessionComparator<Map.Entry<String, Int>>().compare(mapOf("K" to 1).entries.first(), mapOf("k" to 2).entries.first()))
    }
}
