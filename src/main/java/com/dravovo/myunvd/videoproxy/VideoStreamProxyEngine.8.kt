package com.dravovo.myunvd.videoproxy

import android.util.Log

import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

object VideoStreamProxyEngine {

  private val WORKER_THREAD_COUNTER = AtomicLong(0L)

  internal class ProxySession(
    val sessionId: String,
    val originUrl: String,
    val headers: Map<String, String>,
    val concurrentWorkers: Int,
    private val chunkSize: Int,
    val mediaFileName: String,
    private val initialPlaybackSec: Double,
    private val durationSecHint: Double
  ) {
    /** 启动计时起点。 */
    @Volatile
    var startupTimingT0: Long = 0L
    private val cacheFile = File(File(appCtx.cacheDir, "video-proxy"), mediaFileName)
    private val chunkReady = ConcurrentHashMap<Int, Boolean>()
    private val downloadQueue = PriorityBlockingQueue<ChunkTask>()
    
    // 【👇 下载策略与状态追踪】
    // 记录已排队等待的分片索引与优先级
    private val pendingTasks = ConcurrentHashMap<Int, Int>()
    // 记录正在下载的分片索引和优先级（优先级 > -1100 为后台任务）
    private val activeDownloads = ConcurrentHashMap<Int, Int>()
    // 当前正在进行的后台下载任务数
    private val backgroundTaskCount = AtomicInteger(0)
    // 关闭请求标记
    private val isShutdownRequested = AtomicBoolean(false)
    // 已解析的 mdat 起始字节
    @Volatile private var mdatStartByte = 0L

    private val downloadStatsLock = Any()
    @Volatile private var contentLength = 0L
    @Volatile private var initialized = false
    @Volatile private var lastPlaybackByte = 0L
    private val playbackAnchorLock = Any()
    @Volatile private var downloadSpeedBytesPerSec = 0.0
    @Volatile private var downloadedBytesTotal = 0L

    @Volatile private var fastStartMp4 = false

    private val executor: ExecutorService =
      Executors.newCachedThreadPool { runnable -> workerThreadFactory(this, runnable) }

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
      // Look-ahead is the larger of 4 chunks and the byte share of aheadSec. Example: 1 MiB
      // chunks, 30 s ahead, 3000 s duration and 3000 MiB length give max(4 MiB, 30 MiB) = 30 MiB.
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
        // The fallback only needs the smaller of 12 chunks and want to be contiguous past the
        // anchor. In the example above that is 12 MiB.
        val needFwd = minOf(end - 1L, center + minOf(chunkSize.toLong() * 12L, want))
        val okForward = contiguous >= needFwd
        // With backwardBytes at 0 this is always true, so only the forward check decides.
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
        // lightWant is 2 chunks, which is always less than 6 chunks, so this needs 2 chunks past
        // the anchor, clipped to the last byte.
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
      // Last chunk index. Example: 10 MiB length with 1 MiB chunks gives 9. Length 0 gives 0.
      val maxIndex = maxOf(0, ((contentLength - 1L) / chunkSize).toInt())
      val center = centerChunk.coerceAtMost(maxIndex)
      val cDeadline = System.currentTimeMillis() + timeoutMs
      // Forward waits are capped at 2 chunks whatever the caller passes. All of them share the
      // center's deadline.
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
      val cDeadline = System.currentTimeMillis() + timeoutMs
      if (!waitForChunkIndexSoft(center, cDeadline)) {
        return false
      }
      // Forward neighbours are waited on before backward ones, all against one deadline. Their
      // results are ignored; only the center decides the return value.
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
      // For an empty file this is -1, and the head step is skipped.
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
      val tailLen = minOf(8L * 1024L * 1024L, contentLength)
      val tailStart = maxOf(0L, contentLength - tailLen)
      // False only when contentLength is 0.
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
        val approxByte = timeRatioToByteOffset(initialPlaybackSec / bounded, contentLength, contentType)
        synchronized(playbackAnchorLock) { lastPlaybackByte = approxByte }
        val resumeEnd = minOf(contentLength - 1L, approxByte + 96L * 1024L * 1024L)
        enqueueRangeForBytes(approxByte, resumeEnd, -1200)
        val resumeBigCap = 128L * 1024L * 1024L
        val resumeBigFloor = 32L * 1024L * 1024L
        // Roughly 30 s of data at the average byte rate, clamped to 32–128 MiB. Example: 3000 MiB
        // over 3000 s gives 30 MiB, which is raised to 32 MiB. rLen is then clipped to the 96 MiB
        // resume window.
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
        // The full download starts 16 MiB before the anchor, floored at 0. It starts at 0 when
        // this is not a resumed session.
        fdResumeFrom = maxOf(0L, approxByte - 16L * 1024L * 1024L)
        Log.i(
            "VideoStreamProxy",
            "warmUp mkv resume session=$sessionId sec=$initialPlaybackSec byte=$approxByte blockEnd=$rLen skipHeadTailBlock=$resumeSkipHeadTailBlock",
        )
      }
      // Runs on the pool so warm-up returns once the blocking waits are done.
      executor.execute { startFullDownload(fdResumeFrom) }
    }

    /**
     * 工作线程主循环：按优先级取出分片下载。优先级 > -1100 的后台任务并发数
     * 限制为 concurrentWorkers-1（至少 1），超出时重新入队稍后再试。
     */
    private fun workerLoop() {
      while (!isShutdownRequested.get()) {
        val task =
            try {
              // The 200 ms timeout lets the loop recheck the shutdown flag. An interrupt is
              // treated like an empty poll.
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
        // Duplicate tasks for a chunk that is already on disk are dropped here.
        if (chunkReady.getOrDefault(task.index, false)) {
          continue
        }
        // Priorities above -1100 count as background. The check-then-increment below is not
        // atomic, so several workers can pass it together and the background count can briefly go
        // over the cap.
        val background = task.priority > -1100
        if (background) {
          val maxBackground = maxOf(1, concurrentWorkers - 1)
          // At the cap the task goes back into the queue and stays marked pending. The 50 ms sleep
          // stops this worker from spinning on the same task.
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
        // Skip a duplicate when a download of this chunk is already running at the same or a lower
        // priority number. A lower number still goes ahead alongside it.
        if (activePriority != null && task.priority >= activePriority) {
          // Undo the increment above, because this path exits before the try/finally that normally
          // balances it.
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
          // After shutdown a finished chunk is not marked ready.
          if (!isShutdownRequested.get()) {
            chunkReady[task.index] = true
          }
        } catch (e: Exception) {
          if (isShutdownRequested.get()) {
            return
          }
          // Cancellations and stream resets are logged and dropped without a retry. Any other
          // failure waits 500 ms and is queued again at -1200, which counts as foreground.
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
          // Runs on every exit from the try, including the early returns, so each background
          // increment past the cap check is released once.
          activeDownloads.remove(task.index)
          if (background) {
            backgroundTaskCount.decrementAndGet()
          }
        }
      }
    }

    private fun workerThreadFactory(session: ProxySession, r: Runnable): Thread {
      val thread = Thread(r, "VideoStreamProxy-${session.sessionId}-${WORKER_THREAD_COUNTER.incrementAndGet()}")
      // Daemon threads do not keep the process alive. The handler logs exits during shutdown and
      // interrupts at debug level and all other errors as warnings.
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

    fun bufferProgressStats(): Map<String, Any> {
      val q = contentLength
      val speed: Double
      val dlBytes: Long
      // Speed and byte total are read under one lock so the pair comes from the same update.
      synchronized(downloadStatsLock) {
        speed = downloadSpeedBytesPerSec
        dlBytes = downloadedBytesTotal
      }
      if (initialized && q > 0L) {
        val indices = chunkReady.filterValues { it }.keys.sorted()
        val merged = mergeChunkIndicesToByteRanges(indices, chunkSize, q)
          .filter { (s, e) -> shouldIncludeInPlaybackBufferStats(s, e) }
        val bufferedEnd = contiguousBufferedEndFromAnchor()
        val segmentMaps = merged.map { (s, e) -> mapOf("startByte" to s, "endByte" to e) }
        // Two filters over the same ready chunks: playback stats and UI stats.
        val chunkSegmentMaps =
          indices.mapNotNull { idx ->
            val start = idx.toLong() * chunkSize
            // Segment ends are exclusive and clipped to the length. Example: 2.5 MiB length, 1 MiB
            // chunks, index 2 gives 2 MiB to 2.5 MiB.
            val end = minOf(q, start + chunkSize.toLong())
            if (!shouldIncludeInPlaybackBufferStats(start, end)) {
              null
            } else {
              mapOf("startByte" to start, "endByte" to end)
            }
          }
        val allChunkSegmentMaps =
          indices.mapNotNull { idx ->
            val start = idx.toLong() * chunkSize
            val end = minOf(q, start + chunkSize.toLong())
            if (!shouldIncludeInUiBufferStats(start, end)) {
              null
            } else {
              mapOf("startByte" to start, "endByte" to end)
            }
          }
        return mapOf(
          "available" to true,
          "contentLength" to q,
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
        // This map has no allChunkSegments, mdatStartByte or fastStartMp4 keys, so readers must
        // allow for them being absent.
        return mapOf(
          "available" to true,
          "contentLength" to if (q > 0L) q else 0L,
          "bufferedEndByte" to 0L,
          "segments" to emptyList<Map<String, Long>>(),
          "chunkSegments" to emptyList<Map<String, Long>>(),
          "downloadedBytesTotal" to dlBytes,
          "downloadBytesPerSec" to speed,
        )
      }
      return mapOf("available" to false)
    }

    fun localPlaybackFileUri(): String? {
      // No file URI is returned until the session is initialized and the length is known.
      if (!initialized || contentLength <= 0L) {
        return null
      }
      return "file://${cacheFile.absolutePath}"
    }

  }
}
