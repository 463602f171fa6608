/*
 * Adapts one object to many single-method callback interfaces. Each override casts the stored
 * target to the type that call needs and forwards to it, so an instance only works through the
 * interface that matches its target. Where several uses share one method, the id picks the branch,
 * and any unlisted id falls to the else branch. The no-argument execute holds the database work:
 * reading dropped-event counts, purging events older than the configured age, clearing drop counts
 * after a metrics upload, and rescheduling every transport a store query returns.
 */
package app.cropper

import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import androidx.appcompat.widget.SearchView
import androidx.media3.common.FlagSet
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import androidx.media3.common.util.Consumer
import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.trackselection.RandomTrackSelection
import androidx.media3.exoplayer.trackselection.TrackSelectionUtil
import androidx.media3.extractor.BinarySearchSeeker
import androidx.media3.extractor.FlacStreamMetadata
import androidx.media3.extractor.mp4.FragmentedMp4Extractor
import androidx.media3.extractor.mp4.Track
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.text.SubtitleExtractor
import callback.CallbackTag
import callback.CallbackTarget
import com.canhub.cropper.CropImageActivity
import com.canhub.cropper.CropImageView
import com.facebook.imagepipeline.core.ImagePipeline
import com.facebook.react.bridge.UIManager
import com.facebook.react.modules.core.PermissionListener
import com.facebook.react.uimanager.NativeViewHierarchyManager
import com.facebook.react.uimanager.UIBlock
import com.facebook.react.uimanager.UIManagerModule
import com.google.common.util.concurrent.AsyncFunctionBody
import com.google.common.util.concurrent.ListenableFuture
import com.swmansion.rnscreens.CustomSearchView
import com.swmansion.rnscreens.ScreensShadowNode
import com.swmansion.rnscreens.SearchBarView
import common.Condition
import common.InstanceSupplier
import common.Mapper
import concurrent.GuardedSection
import db.CursorReader
import db.SqliteStore
import db.StoreQuery
import expo.modules.adapters.react.permissions.PermissionsService
import expo.modules.kotlin.allocators.ObjectConstructor
import expo.modules.kotlin.allocators.ObjectConstructorFactory
import expo.modules.kotlin.allocators.UnsafeAllocator
import expo.modules.kotlin.jni.JNINoArgsFunctionBody
import expo.modules.kotlin.objects.ConstantComponent
import image.ImageKey
import java.lang.reflect.Constructor
import java.util.ArrayList
import java.util.HashMap
import metrics.DropReason
import metrics.RecordBuilder
import model.TransportTarget
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.internal.asFactory
import picker.ActivityResultHandler
import picker.PickerState
import picker.ResultData
import subtitle.CueCollector
import upload.MetricsUploader
import upload.WorkRescheduler
import web.WebPermissionClient

class DelegatingCallback(val id: Int, val target: Any?) : ActivityResultHandler, GuardedSection, PermissionListener, EventListener.Factory, ListenerSet.Event<Any?>, ListenerSet.IterationFinishedEvent<Any?>, AsyncFunctionBody, DefaultTrackSelector.TrackInfo.Factory, TrackSelectionUtil.AdaptiveTrackSelectionFactory, BinarySearchSeeker.SeekTimestampConverter, Mapper, Consumer<Any?>, Condition, UIManagerModule.CustomEventNamesResolver, SearchView.OnCloseListener, UIBlock, ObjectConstructor<Any?>, UnsafeAllocator<Any?>, JNINoArgsFunctionBody {

  /**
   * Fixes id at 29, which matches no listed id, so every id-switched method below takes its else
   * branch.
   */
  constructor(target: CallbackTarget, tag: CallbackTag) : this(29, target)

  override fun applyAsync(input: Any?): ListenableFuture<*> {
    // Forwards the target future and the input to the player's helper and returns what it gives
    // back.
    return SimpleBasePlayer.sameFuture(target as ListenableFuture<*>, input)
  }

  override fun create(rendererIndex: Int, group: TrackGroup?, formatSupports: IntArray?): List<Any?> {
    return DefaultTrackSelector.createTrackInfos(target as DefaultTrackSelector.Parameters, rendererIndex, group, formatSupports)
  }

  override fun execute(nativeViewHierarchyManager: NativeViewHierarchyManager) = ScreensShadowNode.requestScreenLayout(target as ScreensShadowNode, nativeViewHierarchyManager)

  override fun invoke(): Any? {
    return ConstantComponent.evaluate(target as ConstantComponent)
  }

  /**
   * Maps each parsed track through the extractor's modifyTrack.
   */
  override fun map(track: Any?): Any? = (target as FragmentedMp4Extractor).modifyTrack(track as Track)

  override fun create(call: Call): EventListener = (target as EventListener).asFactory().create(call)

  @Suppress("UNCHECKED_CAST")
  override fun execute(): Any? {
    return when (id) {
      1 -> {
        val store = target as SqliteStore
        // A fresh builder is prepared and handed, with an empty map, to the cursor reader, which
        // fills them from the rows; readCursor's result is returned.
        val builder = RecordBuilder(2, false)
        builder.primary = null
        builder.entries = ArrayList<Any?>()
        builder.secondary = null
        builder.text = ""
        val map = HashMap<Any?, Any?>()
        val database: SQLiteDatabase = store.getDatabase()
        database.beginTransaction()
        try {
          val result = SqliteStore.readCursor(
            database.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", arrayOf<String>()),
            CursorReader(store, map, builder, 3),
          )
          database.setTransactionSuccessful()
          result
        } finally {
          database.endTransaction()
        }
      }
      2 -> {
        val store = target as SqliteStore
        // Rows older than now minus the maximum age are stale; with now 90,000,000 and a maximum
        // age of 86,400,000, the cutoff is 3,600,000 and any event stamped below it is removed.
        val cutoffMs = store.clock.now() - store.config.maxEventAgeMs
        val database: SQLiteDatabase = store.getDatabase()
        database.beginTransaction()
        try {
          val selectionArgs = arrayOf(cutoffMs.toString())
          // Counting per transport before deleting, with the same cutoff in the same transaction,
          // makes the recorded drop counts match the rows deleted.
          val cursor: Cursor = database.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name", selectionArgs)
          try {
            while (cursor.moveToNext()) {
              store.recordDropped(cursor.getInt(0), DropReason.MESSAGE_TOO_OLD, cursor.getString(1))
            }
          } finally {
            // The cursor is closed before the delete runs, even if recording a drop throws.
            cursor.close()
          }
          val deleted = database.delete("events", "timestamp_ms < ?", selectionArgs)
          database.setTransactionSuccessful()
          // The number of deleted rows is the result of this branch.
          deleted
        } finally {
          database.endTransaction()
        }
      }
      3 -> {
        val store = (target as MetricsUploader).store as SqliteStore
        val database: SQLiteDatabase = store.getDatabase()
        database.beginTransaction()
        try {
          // The dropped-event counts are cleared and the upload time stamped together, so neither
          // change is kept without the other.
          database.compileStatement("DELETE FROM log_event_dropped").execute()
          database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.now()).execute()
          database.setTransactionSuccessful()
        } finally {
          database.endTransaction()
        }
        null
      }
      else -> {
        val rescheduler = target as WorkRescheduler
        // The query's result is iterated as transport targets, and each one is handed to the
        // scheduler.
        for (context in (rescheduler.eventStore as SqliteStore).inTransaction(StoreQuery(0)) as Iterable<TransportTarget>) {
          rescheduler.scheduler.schedule(context, 1, false)
        }
        null
      }
    }
  }

  override fun invoke(listener: Any?) {
    when (id) {
      // Id 8 reports a tracks change; every other id reports a media metadata change.
      8 -> SimpleBasePlayer.notifyTracksChanged(target as Tracks, listener as Player.Listener)
      else -> SimpleBasePlayer.notifyMediaMetadataChanged(target as MediaMetadata, listener as Player.Listener)
    }
  }

  /**
   * Tells whether the given image key belongs to the target uri.
   */
  override fun apply(key: Any?): Boolean = ImagePipeline.isKeyForUri(target as Uri, key as ImageKey)

  override fun invoke(listener: Any?, eventFlags: FlagSet) {
    SimpleBasePlayer.notifyEvents(target as SimpleBasePlayer, listener as Player.Listener, eventFlags)
  }

  override fun onClose(): Boolean {
    return when (id) {
      // Id 21 closes a custom search view; any other id closes a search bar view.
      21 -> CustomSearchView.handleClose(target as CustomSearchView)
      else -> SearchBarView.handleClose(target as SearchBarView)
    }
  }

  override fun accept(cues: Any?) {
    when (id) {
      // Id 16 writes the cues as a subtitle sample; any other id adds them to a collector.
      16 -> SubtitleExtractor.writeSample(target as SubtitleExtractor, cues as CuesWithTiming)
      else -> (target as CueCollector).add(cues as CuesWithTiming)
    }
  }

  override fun construct(): Any? {
    return when (id) {
      // Id 24 builds from an allocator, 25 from a reflective constructor, and any other id from a
      // supplier.
      24 -> ObjectConstructorFactory.fromAllocator(target as UnsafeAllocator<*>)
      25 -> ObjectConstructorFactory.fromConstructor(target as Constructor<*>)
      else -> ObjectConstructorFactory.fromSupplier(target as InstanceSupplier)
    }
  }

  override fun createAdaptiveTrackSelection(definition: ExoTrackSelection.Definition?): ExoTrackSelection {
    return RandomTrackSelection.Factory.createTrackSelection(target as RandomTrackSelection.Factory, definition)
  }

  override fun newInstance(): Any? {
    // Creates an instance of the target class through the allocator's allocateInstance.
    return UnsafeAllocator.allocateInstance(target as Class<*>)
  }

  override fun onActivityResult(value0: Any?) {
    val result = value0 as ResultData
    val state = target as PickerState
    val holder = state.owner
    val resultCode = result.resultCode
    // The picker state's owner must hold a crop activity, or the cast throws.
    val activity = holder.activity as CropImageActivity
    // -1 is Activity.RESULT_OK.
    if (resultCode == -1) {
      // fall back to the stored uri when the result carries no data
      val intent: Intent? = result.data
      var uri: Uri? = intent?.data
      if (uri == null) {
        uri = state.pendingUri
      }
      // Both a missing uri and a non-OK result end in activity.finishWithoutImage().
      if (uri == null) {
        activity.finishWithoutImage()
      } else {
        // The uri is stored before loading starts; if the activity has no crop view, nothing is
        // loaded and the activity does not finish.
        activity.pickedImageUri = uri
        val view: CropImageView? = activity.cropImageView
        view?.setImageUriAsync(uri)
      }
    } else {
      activity.finishWithoutImage()
    }
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
    return when (id) {
      // Id 5 answers a web view's pending requests; any other id passes the result to the
      // permissions service.
      5 -> {
        val client = target as WebPermissionClient
        var handled = false
        client.requestInProgress = false
        var resourcesChanged = false
        // Permissions and grant results are read in parallel by index.
        for (index in permissions.indices) {
          val permission = permissions[index]
          val granted = grantResults[index] == PackageManager.PERMISSION_GRANTED
          if (permission == "android.permission.ACCESS_FINE_LOCATION") {
            val callback: GeolocationPermissions.Callback? = client.geolocationCallback
            if (callback != null) {
              val origin = client.geolocationOrigin
              if (origin != null) {
                if (granted) {
                  // The callback receives the origin, whether access is allowed, and false so the
                  // choice is not retained; the callback and origin are then cleared, so each
                  // request is answered only once.
                  callback.invoke(origin, true, false)
                } else {
                  callback.invoke(origin, false, false)
                }
                client.geolocationCallback = null
                client.geolocationOrigin = null
              }
            }
          }
          if (permission == "android.permission.RECORD_AUDIO") {
            if (granted) {
              client.grantedResources?.add("android.webkit.resource.AUDIO_CAPTURE")
            }
            // Marked changed even when denied, so the pending web request is still answered with
            // whatever was granted.
            resourcesChanged = true
          }
          if (permission == "android.permission.CAMERA") {
            if (granted) {
              client.grantedResources?.add("android.webkit.resource.VIDEO_CAPTURE")
            }
            resourcesChanged = true
          }
          if (permission == "android.webkit.resource.PROTECTED_MEDIA_ID") {
            if (granted) {
              client.grantedResources?.add("android.webkit.resource.PROTECTED_MEDIA_ID")
            }
            resourcesChanged = true
          }
        }
        // With RECORD_AUDIO granted and CAMERA denied, the list holds only AUDIO_CAPTURE, and the
        // request is granted just that; request and list are then cleared.
        if (resourcesChanged) {
          val request: PermissionRequest? = client.permissionRequest
          if (request != null) {
            val resources = client.grantedResources
            if (resources != null) {
              // toArray with an empty array returns a String array sized to the list.
              request.grant(resources.toArray(arrayOfNulls<String>(0)))
              client.permissionRequest = null
              client.grantedResources = null
            }
          }
        }
        // still pending permissions are requested again; the listener stays registered until none remain
        val pending = client.pendingPermissions
        if (!pending.isEmpty()) {
          client.requestPermissions(pending)
        } else {
          handled = true
        }
        // true only when no permissions remain pending.
        handled
      }
      else -> PermissionsService.deliverPermissionResult(target as PermissionsService, requestCode, permissions, grantResults)
    }
  }

  override fun resolveCustomEventName(eventName: String?): String? {
    // Resolves the event name through the target UI manager's direct-event lookup.
    return (target as UIManager).resolveCustomDirectEventName(eventName)
  }

  /**
   * Converts a time in microseconds to a sample number using the FLAC stream metadata.
   */
  override fun timeUsToTargetTime(timeUs: Long) = (target as FlacStreamMetadata).getSampleNumber(timeUs)
}
