package com.dravovo.myunvd.videoproxy

import android.util.Log
import java.io.File
import java.io.RandomAccessFile
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Call

object VideoStreamProxyEngine {

 // ====================== MP4 Parser ======================
 
 class Mp4Parser(private val moovData: ByteArray) {
  
  class StscEntry(
   val firstChunk: Int,
   val samplesPerChunk: Int,
   val sampleDescId: Int
  )
  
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
  
  private var timeScale = 1000L
  private val tracks = mutableListOf<Track>()
  
  init {
   // On failure the tracks parsed so far are kept, and lookups run on that partial data.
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
  
  private fun parseBox(data: ByteArray, offset: Long, end: Long, parent: String) {
   var currentOffset = offset
   val limit = minOf(end, data.size.toLong())
   while (currentOffset + 8 <= limit) {
    val offInt = currentOffset.toInt()
    val size = readInt(data, offInt)
    var headerSize = 8
    val type = String(data, offInt + 4, 4, Charsets.US_ASCII)
    // This also stops at size 0, the "extends to end of file" form.
    if (size <= 0) {
     Log.w("Mp4Parser", "Invalid box size $size for type $type at offset $currentOffset")
     break
    }
    // A size of 1 means a 64-bit largesize follows the type, giving a 16-byte header.
    if (size == 1) {
     headerSize = 16
    }
    if (offInt + headerSize > data.size) break
    val realSize = if (size == 1) readLong(data, offInt + 8) else size.toLong()
    val boxEnd = currentOffset + realSize
    // The first test catches a wrapped or zero 64-bit size. The second keeps a child box inside
    // its parent.
    if (boxEnd <= currentOffset || boxEnd > limit) break
    when (type) {
     "moov" -> parseBox(data, currentOffset + headerSize, boxEnd, "moov")
     "mvhd" -> {
      // Version 0 uses 32-bit creation and modification times, which puts timescale at 8+4+8=20.
      // Version 1 uses 64-bit times, which puts it at 8+4+16=28.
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
      track.timeScale = if (ver == 0) readInt(data, offInt + 20).toLong() else readInt(data, offInt + 28).toLong()
     }
     "hdlr" -> {
      if (currentOffset + headerSize + 12 <= boxEnd) {
       // handler_type follows version/flags and pre_defined, 8 bytes into the payload.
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
      // The +4 skips the full-box version/flags.
      val count = readInt(data, offInt + headerSize + 4)
      // The count bound limits allocation from a malformed table. An out-of-range count leaves the
      // track's empty default.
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
      // Entries are appended, not replaced, so a second stsc box in the same track extends the
      // list.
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
      // A nonzero sample_size means every sample has that size and no per-sample table follows.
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
   * Big-endian, as MP4 boxes are.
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
   // Prefers a track with a sync-sample table, falling back to the first track. With no tracks the
   // offset is 0.
   val t = tracks.firstOrNull { it.stss.isNotEmpty() } ?: tracks.firstOrNull() ?: return 0L
   // The target time is in this track's mdhd timescale, not the movie's mvhd timescale.
   val targetTime = (timeSec * t.timeScale).toLong()
   
   var accTime = 0L
   var globalSampleCount = 0
   for (i in 0 until t.stts.size / 2) {
    val count = t.stts[i * 2].toInt()
    val delta = t.stts[i * 2 + 1]
    if (accTime + count * delta > targetTime) {
     // The target falls inside this run, so only the whole deltas before it are counted. Example:
     // delta=1000, 2500 ticks into the run, gives 2 samples.
     globalSampleCount += ((targetTime - accTime) / delta).toInt()
     break
    }
    accTime += count * delta
    globalSampleCount += count
   }
   
   val targetSample1Based = if (t.stss.isEmpty()) {
    globalSampleCount + 1
   } else {
    val kIndex = Arrays.binarySearch(t.stss, 0, t.stss.size, globalSampleCount + 1)
    // binarySearch returns -(insertionPoint)-1 on a miss, so -kIndex-2 is the last keyframe at or
    // before the target. Example: stss=[1,31,61], target 45 gives -3, then index 1, so keyframe
    // 31. A target before the first keyframe clamps to index 0.
    val finalK = if (kIndex < 0) maxOf(0, -kIndex - 2) else kIndex
    t.stss[finalK.coerceAtMost(t.stss.size - 1)]
   }
   
   // stss sample numbers are 1-based; getByteOffsetForSample takes 0-based indices.
   val targetSampleIdx0Based = targetSample1Based - 1
   return getByteOffsetForSample(t, targetSampleIdx0Based)
  }
  
  private fun getByteOffsetForSample(t: Track, targetSample0Based: Int): Long {
   // Without a chunk-offset table no byte position can be derived, so 0 is returned.
   if (t.stco.isEmpty()) return 0L
   var sampleIdx = 0
   var chunkIdx = 0
   var stscIdx = 0
   
   while (stscIdx < t.stsc.size) {
    val curr = t.stsc[stscIdx]
    stscIdx++
    val nextFirstChunk = if (stscIdx < t.stsc.size) t.stsc[stscIdx].firstChunk else Int.MAX_VALUE
    val span = nextFirstChunk - curr.firstChunk
    val samplesInRange = span * curr.samplesPerChunk
    
    if (sampleIdx + samplesInRange > targetSample0Based) {
     val pSkipChunks = (targetSample0Based - sampleIdx) / curr.samplesPerChunk
     // stsc firstChunk is 1-based, so subtract 1 for the stco index. Example: firstChunk=5,
     // samplesPerChunk=10, 23 samples in, gives chunk index 4+2=6 and sampleIdx advanced by 20.
     chunkIdx = (curr.firstChunk - 1) + pSkipChunks
     sampleIdx += pSkipChunks * curr.samplesPerChunk
     break
    } else {
     sampleIdx += samplesInRange
    }
   }
   
   // The chunk and sample indices are clamped so malformed tables can't index past the arrays.
   val finalChunkIdx = chunkIdx.coerceAtMost(t.stco.size - 1)
   var offset = t.stco[finalChunkIdx]
   
   // Adds the sizes of the samples before the target within its chunk to the chunk's start offset.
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
   * Init blocks and property initializers run in declaration order, so the directory exists before
   * the RandomAccessFile below opens cacheFile in "rw" mode.
   */
  init {
   cacheDir.mkdirs()
  }

  val cacheFile = File(cacheDir, "$sessionId.bin")
  /**
   * -1 means the length is not yet known.
   */
  @Volatile var contentLength: Long = -1L
  @Volatile var upstreamHeaders: Map<String, String> = headers
  
  private val raf = RandomAccessFile(cacheFile, "rw")
  private var mp4Parser: Mp4Parser? = null
  @Volatile var fastStartMp4: Boolean = false
  @Volatile var detectedContentType: String? = null

  @Volatile var layoutProbed: Boolean = false

  @Volatile var initialized: Boolean = false
  val chunkReady = java.util.concurrent.ConcurrentHashMap<Int, Boolean>()
  val downloadQueue = PriorityBlockingQueue<ChunkTask>()
  private val pendingTasks = java.util.concurrent.ConcurrentHashMap<Int, Int>()
  private val activeDownloads = java.util.concurrent.ConcurrentHashMap<Int, Int>()
  private val backgroundTaskCount = AtomicInteger(0)
  private val isShutdownRequested = AtomicBoolean(false)
  private val lastRequestedChunk = AtomicInteger(0)

  @Volatile private var lastPlaybackByte: Long = 0L
  @Volatile private var startupTimingT0: Long = 0L
  private var lastSeekPos: Double = -1.0
  private var lastSeekTime: Long = 0L

  private val resumeMdatHeadProbeDone = java.util.concurrent.atomic.AtomicBoolean(false)

  private val downloadStatsLock = Any()
  @Volatile private var lastDownloadSpeedSampleAtNs: Long = 0L
  @Volatile private var lastDownloadSpeedSampleBytes: Long = 0L
  @Volatile private var downloadSpeedBytesPerSec: Double = 0.0
  @Volatile private var downloadedBytesTotal: Long = 0L

  private val playbackAnchorLock = Any()
  private var warmUpPhaseTs: Long = 0L
  @Volatile private var mdatStartByte: Long = -1L

  /** 在途 upstream 请求数，受 upstreamFlightLock 保护 */
  private var upstreamInFlight = 0
  private val upstreamFlightLock = Any()

  /**
   * Daemon threads don't keep the process alive, and their priority sits two above normal.
   */
  private val workerThreadFactory = ThreadFactory { runnable ->
   Thread(runnable, "VideoProxyWorker-$sessionId").apply {
    isDaemon = true
    priority = Thread.NORM_PRIORITY + 2
   }
  }
  private val executor = Executors.newFixedThreadPool(concurrentWorkers, workerThreadFactory)
  val fullDownloadStarted = AtomicBoolean(false)
  private val backgroundDownloadVersion = AtomicInteger(0)
  val ongoingCalls = ConcurrentHashMap<Int, Call>()

  /**
   * Each worker runs workerLoop for the pool's lifetime, so the pool size equals
   * concurrentWorkers. The threads start during construction, once the properties declared above
   * are set.
   */
  init {
   repeat(concurrentWorkers) { executor.execute(::workerLoop) }
  }

  private fun anchorChunkByteStart(filePos: Long): Long {
   val c = chunkSize.toLong()
   // Rounds down to the chunk boundary. Example: chunkSize=1048576, filePos=2500000, gives
   // 2097152.
   return (filePos / c) * c
  }

  private fun activePreBufferVlcSecHint(): Double {
   // A 120 s pre-buffer applies only when the duration hint exceeds 30 s. A zero hint means
   // unknown and gets 45 s.
   return if (durationSecHint > 30.0) 120.0 else 45.0
  }

  @Throws(InterruptedException::class)
  private fun acquireUpstreamSlot() {
   // Polls every 40 ms. If shutdown is requested the method returns without taking a slot.
   while (!isShutdownRequested.get()) {
    var acquired = false
    synchronized(upstreamFlightLock) {
     // Check and increment share one lock, so concurrent callers never exceed the limit.
     if (upstreamInFlight < getMaxUpstreamInFlight()) {
      upstreamInFlight++
      acquired = true
     }
    }
    if (acquired) return
    Thread.sleep(40)
   }
  }

 }
}
