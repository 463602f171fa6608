/*
 * Exposes native video-proxy calls to JavaScript: each bridge method hands its work to a
 * background executor and settles its promise there, resolving with the engine's result or
 * rejecting with its own error code on any Exception. Releases run on one dedicated thread,
 * strictly one after another in submission order, while every other call shares a cached pool and
 * may run concurrently. Only resolveProxyUrl starts the engine before use; the other methods pass
 * a proxy URL string straight through. Two private helpers convert headers into a Kotlin map and
 * the engine's loosely typed stats into bridge maps.
 */
package com.dravovo.myunvd

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.dravovo.myunvd.videoproxy.VideoStreamProxyEngine
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class VideoStreamProxyModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * A cached pool adds a thread whenever none is idle, so a long blocking engine call, such as a
   * seek wait with a timeout, does not delay other calls.
   */
  private val ioWorker: ExecutorService = Executors.newCachedThreadPool()
  /**
   * Releases run one at a time in the order they were called and are not held up by busy ioWorker
   * threads.
   */
  private val releaseWorker: ExecutorService = Executors.newSingleThreadExecutor()

  /**
   * JavaScript looks this module up under this name.
   */
  override fun getName(): String = "VideoStreamProxy"

  /** A torn-down module lets its queued work finish, then its worker threads end. */
  override fun invalidate() {
    ioWorker.shutdown()
    releaseWorker.shutdown()
  }

  @ReactMethod
  fun resolveProxyUrl(url: String, headers: ReadableMap?, options: ReadableMap?, promise: Promise) {
    ioWorker.execute {
      try {
        // Started before any option is read, so a startup failure also rejects with PROXY_ERROR.
        VideoStreamProxyEngine.ensureStarted(reactApplicationContext)
        // Falls back to 4 when options is null or has no such key.
        val concurrentChunks =
          if (options?.hasKey("concurrentChunks") == true)
            options.getInt("concurrentChunks")
          else
            4
        // A missing or null value becomes 0.0, and the engine receives it unchanged; durationSec
        // below follows the same rule.
        val initialPlaybackSec =
          if (options?.hasKey("initialPlaybackSec") == true && options.isNull("initialPlaybackSec").not())
            options.getDouble("initialPlaybackSec")
          else
            0.0
        val durationSec =
          if (options?.hasKey("durationSec") == true && options.isNull("durationSec").not())
            options.getDouble("durationSec")
          else
            0.0
        // mediaFileName is null unless the key exists with a non-null value, and lanAccessible is
        // true only if the key exists, is non-null and holds true.
        val proxyUrl =
          VideoStreamProxyEngine.createSession(
            url,
            readableMapToStringMap(headers),
            concurrentChunks,
            if (options?.hasKey("mediaFileName") == true && options.isNull("mediaFileName").not())
              options.getString("mediaFileName")
            else
              null,
            initialPlaybackSec,
            durationSec,
            lanAccessible = options?.hasKey("lanAccessible") == true && options.isNull("lanAccessible").not() && options.getBoolean("lanAccessible"),
          )
        promise.resolve(proxyUrl)
      } catch (e: Exception) {
        // e.message may be null; the exception itself is still attached to the rejection.
        promise.reject("PROXY_ERROR", e.message, e)
      }
    }
  }

  /**
   * Toujours retourne l’URL proxy pour [url].
   */
  @ReactMethod
  fun buildProxyUrl(url: String, headers: ReadableMap?, promise: Promise) {
    ioWorker.execute {
      try {
        // Null and empty header values are dropped before the URL is built.
        val h = readableMapToStringMap(headers)
        // Local files are never served directly here; unlike resolveProxyUrl, this neither starts
        // the engine nor creates a session.
        val proxyUrl = VideoStreamProxyEngine.buildProxyUrlForSource(url, h, allowDirectLocalFile = false)
        promise.resolve(proxyUrl)
      } catch (e: Exception) {
        promise.reject("PROXY_BUILD_URL_ERROR", e.message, e)
      }
    }
  }

  @ReactMethod
  fun getLocalPlaybackUri(proxyUrl: String, promise: Promise) {
    ioWorker.execute {
      try {
        promise.resolve(VideoStreamProxyEngine.localPlaybackUri(proxyUrl))
      } catch (e: Exception) {
        promise.reject("PROXY_LOCAL_URI_ERROR", e.message, e)
      }
    }
  }

  @ReactMethod
  fun getBufferProgress(proxyUrl: String, promise: Promise) {
    ioWorker.execute {
      try {
        // The engine returns a loosely typed map that the bridge cannot send as it is.
        val stats = VideoStreamProxyEngine.getBufferProgress(proxyUrl)
        promise.resolve(bufferProgressStatsToWritableMap(stats))
      } catch (e: Exception) {
        promise.reject("PROXY_BUFFER_ERROR", e.message, e)
      }
    }
  }

  /**
   * Every numeric argument reaches the engine unchanged with no range checks, and the promise
   * resolves with whatever the engine returns.
   */
  @ReactMethod
  fun prepareSeekForPlayback(
    proxyUrl: String,
    position01: Double,
    aheadSec: Double,
    durationSec: Double,
    timeoutSec: Double,
    promise: Promise,
  ) {
    ioWorker.execute {
      try {
        promise.resolve(VideoStreamProxyEngine.prepareSeekPlayback(proxyUrl, position01, aheadSec, durationSec, timeoutSec))
      } catch (e: Exception) {
        promise.reject("PROXY_PREPARE_SEEK_ERROR", e.message, e)
      }
    }
  }

  /**
   * lightweight and the numeric arguments are forwarded as given.
   */
  @ReactMethod
  fun pumpPlaybackAtSeek(
    proxyUrl: String,
    position01: Double,
    aheadSec: Double,
    durationSec: Double,
    lightweight: Boolean,
    promise: Promise,
  ) {
    ioWorker.execute {
      try {
        promise.resolve(
          VideoStreamProxyEngine.pumpPlaybackAt(
            proxyUrl,
            position01,
            aheadSec,
            durationSec,
            lightweight,
          ),
        )
      } catch (e: Exception) {
        promise.reject("PROXY_PUMP_ERROR", e.message, e)
      }
    }
  }

  @ReactMethod
  fun prefetchPlayback(
    proxyUrl: String,
    position01: Double,
    aheadSec: Double,
    durationSec: Double,
    promise: Promise,
  ) {
    ioWorker.execute {
      try {
        // The promise carries no value; it only signals that the call returned.
        VideoStreamProxyEngine.prefetchPlayback(proxyUrl, position01, aheadSec, durationSec)
        promise.resolve(null)
      } catch (e: Exception) {
        promise.reject("PROXY_PREFETCH_ERROR", e.message, e)
      }
    }
  }

  @ReactMethod
  fun releaseProxyUrl(proxyUrl: String, promise: Promise) {
    releaseWorker.execute {
      try {
        VideoStreamProxyEngine.releaseSession(proxyUrl)
        promise.resolve(null)
      } catch (e: Exception) {
        promise.reject("PROXY_RELEASE_ERROR", e.message, e)
      }
    }
  }

  /**
   * Example: {Referer: "x", Cookie: "", A: null} gives {Referer: "x"}, and a null map gives an
   * empty map.
   */
  private fun readableMapToStringMap(map: ReadableMap?): Map<String, String> {
    if (map == null) return emptyMap()
    val out = mutableMapOf<String, String>()
    val iterator = map.keySetIterator()
    while (iterator.hasNextKey()) {
      val key = iterator.nextKey()
      val value = if (map.hasKey(key) && !map.isNull(key)) map.getString(key) else null
      if (!value.isNullOrEmpty()) {
        out[key] = value
      }
    }
    return out
  }

  /**
   * When "available" is missing, false or not a Boolean, the result is just {available: false}.
   * Numbers are sent as doubles because JS numbers are doubles, so byte offsets above 2^53 lose
   * precision.
   */
  private fun bufferProgressStatsToWritableMap(stats: Map<String, Any>): WritableMap {
    val map = Arguments.createMap()
    val available = stats["available"] as? Boolean ?: false
    map.putBoolean("available", available)
    if (!available) return map
    // These two are always written when available, with 0.0 as the default; the two download
    // figures below are written only if the engine supplied numbers.
    val contentLength = (stats["contentLength"] as? Number)?.toDouble() ?: 0.0
    val bufferedEndByte = (stats["bufferedEndByte"] as? Number)?.toDouble() ?: 0.0
    map.putDouble("contentLength", contentLength)
    map.putDouble("bufferedEndByte", bufferedEndByte)
    (stats["downloadedBytesTotal"] as? Number)?.toDouble()?.let { map.putDouble("downloadedBytesTotal", it) }
    (stats["downloadBytesPerSec"] as? Number)?.toDouble()?.let { map.putDouble("downloadBytesPerSec", it) }

    // Because of erasure, the cast checks only that the value is a List; a missing or non-list
    // value gives an empty array, so all three arrays are always present.
    @Suppress("UNCHECKED_CAST")
    val segments = (stats["segments"] as? List<Map<String, Any>>) ?: emptyList()
    val segArr = byteSegmentsToWritableArray(segments)
    map.putArray("segments", segArr)
    @Suppress("UNCHECKED_CAST")
    val chunkSegments = (stats["chunkSegments"] as? List<Map<String, Any>>) ?: emptyList()
    val chunkArr = byteSegmentsToWritableArray(chunkSegments)
    map.putArray("chunkSegments", chunkArr)
    @Suppress("UNCHECKED_CAST")
    val allChunkSegments = (stats["allChunkSegments"] as? List<Map<String, Any>>) ?: emptyList()
    val allChunkArr = byteSegmentsToWritableArray(allChunkSegments)
    map.putArray("allChunkSegments", allChunkArr)
    (stats["mdatStartByte"] as? Number)?.toDouble()?.let {
      if (it >= 0.0) map.putDouble("mdatStartByte", it)
    }
    (stats["fastStartMp4"] as? Boolean)?.let { map.putBoolean("fastStartMp4", it) }

    // hlsMode is always written; duration, buffered seconds and timeline segments are added only
    // in HLS mode.
    if (stats["hlsMode"] as? Boolean == true) {
      map.putBoolean("hlsMode", true)
      (stats["durationSec"] as? Number)?.toDouble()?.let { map.putDouble("durationSec", it) }
      (stats["bufferedEndSec"] as? Number)?.toDouble()?.let { map.putDouble("bufferedEndSec", it) }
      @Suppress("UNCHECKED_CAST")
      val tl = (stats["timelineSegments"] as? List<Map<String, Any>>) ?: emptyList()
      map.putArray("timelineSegments", timelineSegmentsToWritableArray(tl))
    } else {
      map.putBoolean("hlsMode", false)
    }
    return map
  }

  /**
   * Keeps list order, and any missing or non-numeric bound becomes 0.0, e.g. {startByte: 100}
   * gives {startByte: 100.0, endByte: 0.0}.
   */
  private fun byteSegmentsToWritableArray(segments: List<Map<String, Any>>): WritableArray {
    val segArr = Arguments.createArray()
    segments.forEach { seg ->
      val m = Arguments.createMap()
      val s = (seg["startByte"] as? Number)?.toDouble() ?: 0.0
      val e = (seg["endByte"] as? Number)?.toDouble() ?: 0.0
      m.putDouble("startByte", s)
      m.putDouble("endByte", e)
      segArr.pushMap(m)
    }
    return segArr
  }

  /**
   * Works like byteSegmentsToWritableArray, but with second-based bounds.
   */
  private fun timelineSegmentsToWritableArray(segments: List<Map<String, Any>>): WritableArray {
    val arr = Arguments.createArray()
    segments.forEach { seg ->
      val m = Arguments.createMap()
      m.putDouble("startSec", (seg["startSec"] as? Number)?.toDouble() ?: 0.0)
      m.putDouble("endSec", (seg["endSec"] as? Number)?.toDouble() ?: 0.0)
      arr.pushMap(m)
    }
    return arr
  }
}
