/*
 * Exercises DelegatingCallback, which takes an id and a target and forwards each interface call it
 * receives to that target, with id and target type choosing the behavior. Each test wraps a
 * target, calls through the wrapper and checks the effect on the target. The cases cover event
 * store upkeep on a real SQLite store, crop picker results and WebView permission results. They
 * also cover one-line forwards to media, network, image, search, subtitle, factory, event-name,
 * FLAC and permission targets. A target of the wrong type for its id fails with
 * ClassCastException.
 */
package app.cropper

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import androidx.appcompat.widget.SearchView
import androidx.media3.common.FlagSet
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.Tracks
import androidx.media3.extractor.FlacStreamMetadata
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.text.SubtitleExtractor
import com.canhub.cropper.CropImageActivity
import com.canhub.cropper.CropImageView
import com.facebook.react.bridge.UIManager
import com.swmansion.rnscreens.CustomSearchView
import com.swmansion.rnscreens.SearchBarView
import common.InstanceSupplier
import db.SqliteStore
import db.StoreConfig
import expo.modules.adapters.react.permissions.PermissionsService
import image.ImageKey
import metrics.DropReason
import metrics.MetricsRecord
import metrics.SourceDrops
import model.TransportTarget
import okhttp3.EventListener
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import picker.ActivityHolder
import picker.PickerState
import picker.ResultData
import subtitle.CueCollector
import upload.MetricsUploader
import upload.WorkRescheduler
import web.WebPermissionClient

@RunWith(RobolectricTestRunner::class)
class DelegatingCallbackTest {
    /**
     * Turns each row into comma-joined column strings, so assertions compare plain lists. use
     * closes the cursor even when the query throws.
     */
    private fun rows(store: SqliteStore, sql: String): List<String> =
        store.getDatabase().rawQuery(sql, null).use { c ->
            val out = ArrayList<String>()
            while (c.moveToNext()) out.add((0 until c.columnCount).joinToString(",") { c.getString(it) })
            out
        }

    @Test
    fun eventStoreUpkeepOnARealDatabase() {
        // A mutable clock: the lambda reads now on every call, so assigning now moves the store's
        // time.
        var now = 500_000L
        var failing = false
        lateinit var store: SqliteStore
        // The clock lambda refers to store itself, hence lateinit. When failing is true, the
        // lambda writes a drop row and then throws, which tests whether a failed read leaves
        // anything behind.
        store = SqliteStore(RuntimeEnvironment.getApplication(), {
            if (failing) {
                store.recordDropped(9, DropReason.MESSAGE_TOO_OLD, "written-then-failed")
                throw IllegalStateException("clock")
            }
            now
        }, StoreConfig(100_000))
        val db = store.getDatabase()
        // Five events: a at 100 and 899999, b at 850000 and 900000, and c at 950000.
        for ((name, ts) in listOf("a" to 100L, "a" to 899_999L, "b" to 850_000L, "b" to 900_000L, "c" to 950_000L)) {
            db.execSQL("INSERT INTO events (transport_name, timestamp_ms) VALUES (?, ?)", arrayOf<Any>(name, ts))
        }
        // Five earlier drops for a, so the cleanup adds to an existing count.
        store.recordDropped(5, DropReason.MESSAGE_TOO_OLD, "a")
        now = 1_000_000L

        // id 2: events before now - max age (900000) are counted per transport, then deleted
        assertEquals(3, DelegatingCallback(2, store).execute())
        // The cutoff is 1000000 - 100000 = 900000. a at 100, a at 899999 and b at 850000 are older
        // and are deleted, giving 3. b at 900000 sits on the cutoff and stays.
        assertEquals(listOf("b,900000", "c,950000"), rows(store, "SELECT transport_name, timestamp_ms FROM events ORDER BY transport_name"))
        // a's 5 earlier drops plus its 2 expired events give 7, and b's one expired event gives 1.
        // c lost nothing and has no row.
        assertEquals(listOf("a,1,7", "b,1,1"), rows(store, "SELECT log_source, reason, events_dropped_count FROM log_event_dropped ORDER BY log_source"))

        // id 1: the dropped counts per source, over the window since the last upload
        val record = DelegatingCallback(1, store).execute() as MetricsRecord
        // The window closes at the current clock value of 1000000 and opens at 500000, the clock's
        // reading before it moved.
        assertEquals(500_000L to 1_000_000L, record.window)
        assertEquals(setOf(SourceDrops("a", listOf(1 to 7L)), SourceDrops("b", listOf(1 to 1L))), record.entries.toSet())
        // From here on, any clock read writes a drop row for written-then-failed and then throws.
        failing = true
        try {
            DelegatingCallback(1, store).execute()
            // Reached only if execute swallowed the exception.
            throw AssertionError("the reader's exception must propagate")
        } catch (expected: IllegalStateException) {
        }
        failing = false
        // Only a and b remain, so the row the clock wrote before throwing was not kept and the
        // failed read left the table as it was.
        assertEquals(listOf("a", "b"), rows(store, "SELECT log_source FROM log_event_dropped ORDER BY log_source"))

        // other ids: every stored transport is scheduled again
        val scheduled = ArrayList<String>()
        // Every transport that still has a stored event is scheduled once with attempt 1 and force
        // false, and the call returns null. a lost both its events, so it is absent.
        assertNull(DelegatingCallback(4, WorkRescheduler(store) { t, attempt, force -> scheduled.add("${t.name},$attempt,$force") }).execute())
        assertEquals(listOf("b,1,false", "c,1,false"), scheduled)

        // id 3: the dropped counts are cleared and the upload time stamped
        now = 1_234_567L
        // The upload returns null, empties the drop table and stamps the upload time with the
        // clock's value.
        assertNull(DelegatingCallback(3, MetricsUploader(store)).execute())
        assertEquals(emptyList<String>(), rows(store, "SELECT * FROM log_event_dropped"))
        assertEquals(listOf("1234567"), rows(store, "SELECT last_metrics_upload_ms FROM global_log_event_state"))
        store.close()
    }

    @Test
    fun cropResultUsesDataThenStoredUriElseEndsWithNoImage() {
        val activity = Robolectric.buildActivity(CropImageActivity::class.java).setup().get()
        // cropImageView is set here so the result has a view to load the image into.
        activity.cropImageView = CropImageView(activity)
        // Id 0 with a PickerState sends onActivityResult to the crop-result logic for that
        // activity.
        val callback = DelegatingCallback(0, PickerState(ActivityHolder(activity)))
        val picked = Uri.parse("content://media/picked/1")
        val stored = Uri.parse("content://app.fileprovider/root/cache/tmp_image_file1.png")
        // The camera uri stored before launching, used only when the result carries no data uri.
        activity.cameraImageUri = stored
        // An OK result with a data uri: the picked uri takes precedence over the stored one and is
        // loaded into the crop view.
        callback.onActivityResult(ResultData(Activity.RESULT_OK, Intent().setData(picked)))
        assertEquals(picked, activity.pickedImageUri)
        assertEquals(picked, activity.cropImageView!!.imageUri)
        // An OK result with no intent falls back to the stored camera uri.
        callback.onActivityResult(ResultData(Activity.RESULT_OK, null))
        assertEquals(stored, activity.cropImageView!!.imageUri)
        // A result code other than OK ends the activity with RESULT_CANCELED, even when data is
        // present.
        callback.onActivityResult(ResultData(Activity.RESULT_CANCELED, Intent().setData(picked)))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)

        val second = Robolectric.buildActivity(CropImageActivity::class.java).setup().get()
        // An OK result whose intent has no data, with no stored uri, leaves nothing to crop: the
        // activity finishes and pickedImageUri stays null.
        DelegatingCallback(0, PickerState(ActivityHolder(second))).onActivityResult(ResultData(Activity.RESULT_OK, Intent()))
        assertTrue(second.isFinishing)
        assertNull(second.pickedImageUri)
    }

    /**
     * Reports fixed resources and records what grant receives. deny does nothing, so a call to
     * grant with an empty list is distinguishable from no answer.
     */
    private class FakeRequest(private val wanted: Array<String>) : PermissionRequest() {
        var granted: List<String>? = null
        override fun getOrigin(): Uri = Uri.parse("https://site.test")
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) {
            granted = resources.toList()
        }
        override fun deny() {}
    }

    @Test
    fun webPermissionResultsAnswerTheWebViewAndAskAgainForWhatIsPending() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val client = WebPermissionClient(activity)
        // Id 5 sends onRequestPermissionsResult to the WebView permission client.
        val callback = DelegatingCallback(5, client)
        val answers = ArrayList<String>()
        val geo = GeolocationPermissions.Callback { origin, allow, retain -> answers.add("$origin,$allow,$retain") }
        val location = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

        // A geolocation prompt with an origin is pending; the first result allows it and the
        // second denies it.
        client.geolocationCallback = geo
        client.geolocationOrigin = "https://site.test"
        client.requestInProgress = true
        // Code 5 matches REQUEST_CODE, so the call is handled and returns true. The callback
        // receives allow true and retain false, and requestInProgress is cleared.
        assertTrue(callback.onRequestPermissionsResult(5, location, intArrayOf(0)))
        assertFalse(client.requestInProgress)
        client.geolocationCallback = geo
        client.geolocationOrigin = "https://site.test"
        // -1 is PERMISSION_DENIED, so the callback receives allow false.
        assertTrue(callback.onRequestPermissionsResult(5, location, intArrayOf(-1)))
        assertEquals(listOf("https://site.test,true,false", "https://site.test,false,false"), answers)
        // After the prompt is answered, both the callback and the origin are cleared.
        assertNull(client.geolocationCallback)
        assertNull(client.geolocationOrigin)

        // without an origin the callback stays, and the still-missing permission is asked for again
        client.geolocationCallback = geo
        // With no origin the prompt goes unanswered and the call returns false. Location is still
        // not granted in the activity, so the client asks for it again and marks a request as in
        // progress.
        assertFalse(callback.onRequestPermissionsResult(5, location, intArrayOf(0)))
        assertEquals(2, answers.size)
        assertSame(geo, client.geolocationCallback)
        assertTrue(client.requestInProgress)
        assertEquals(location.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // Cleared so that the media case below does not also ask for location.
        client.geolocationCallback = null

        // The third entry is the resource name itself, not an Android permission, and a grant for
        // it passes through as given.
        val media = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)
        var request = FakeRequest(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        client.permissionRequest = request
        client.grantedResources = java.util.ArrayList()
        // Results 0, -1 and 0 allow audio, deny the camera and allow protected media. grant
        // therefore receives audio capture and the protected media id, and the request state is
        // cleared.
        assertTrue(callback.onRequestPermissionsResult(5, media, intArrayOf(0, -1, 0)))
        assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID), request.granted)
        assertNull(client.permissionRequest)
        assertNull(client.grantedResources)
        request = FakeRequest(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        client.permissionRequest = request
        client.grantedResources = java.util.ArrayList()
        // With its only permission denied, the request is still answered, through grant with an
        // empty list.
        callback.onRequestPermissionsResult(5, arrayOf(Manifest.permission.CAMERA), intArrayOf(-1))
        assertEquals(emptyList<String>(), request.granted)
    }

    @Test
    fun forwardingCallsReachTheirTargets() {
        val events = ArrayList<Any>()
        val listener = object : Player.Listener {
            override fun onTracksChanged(tracks: Tracks) { events.add(tracks) }
            override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) { events.add(mediaMetadata) }
            override fun onEvents(player: Player, flags: FlagSet) { events.add(player to flags) }
        }
        val tracks = Tracks()
        val metadata = MediaMetadata()
        // Id 8 delivers Tracks to onTracksChanged and id 9 delivers MediaMetadata to
        // onMediaMetadataChanged, and events keeps their order.
        DelegatingCallback(8, tracks).invoke(listener)
        DelegatingCallback(9, metadata).invoke(listener)
        assertEquals(listOf<Any>(tracks, metadata), events)
        val player = object : SimpleBasePlayer() { override fun isPlaying() = false }
        val flags = FlagSet()
        // Id 0 with a player target calls onEvents with that player and the given flags.
        DelegatingCallback(0, player).invoke(listener, flags)
        assertEquals(player to flags, events.last())

        val eventListener = object : EventListener() {}
        val call = OkHttpClient().newCall(Request.Builder().url("http://127.0.0.1:1/").build())
        // As an OkHttp EventListener factory, the wrapper returns the same listener for any call.
        // The call is only built and never executed.
        assertSame(eventListener, DelegatingCallback(0, eventListener).create(call))

        val uri = Uri.parse("https://img.test/a.png")
        // As a predicate, the uri target matches an ImageKey with an equal uri and rejects a
        // different one.
        assertTrue(DelegatingCallback(0, uri).apply(ImageKey(uri)))
        assertFalse(DelegatingCallback(0, uri).apply(ImageKey(Uri.parse("https://img.test/b.png"))))

        val search = CustomSearchView().apply { closeListener = SearchView.OnCloseListener { true } }
        // Id 21 returns whatever the search view's close listener returns, here true.
        assertTrue(DelegatingCallback(21, search).onClose())
        var closed = false
        // Id 22 runs the bar's close action and returns false.
        assertFalse(DelegatingCallback(22, SearchBarView { closed = true }).onClose())
        assertTrue(closed)

        val cues = CuesWithTiming()
        val extractor = SubtitleExtractor()
        // Ids 16 and 17 hand the same cue to the extractor's samples and to the collector.
        DelegatingCallback(16, extractor).accept(cues)
        val collector = CueCollector()
        DelegatingCallback(17, collector).accept(cues)
        assertEquals(listOf(cues), extractor.samples)
        assertEquals(listOf(cues), collector.cues)

        // Id 0 with a supplier returns what the supplier gives.
        assertEquals("made", DelegatingCallback(0, InstanceSupplier { "made" }).construct())
        // Id 25 with a no-argument constructor builds a fresh instance.
        assertEquals(StringBuilder::class.java, DelegatingCallback(25, StringBuilder::class.java.getConstructor()).construct()!!.javaClass)

        val uiManager = object : UIManager {
            // Maps a name starting with top to its on form, so topChange becomes onChange.
            override fun resolveCustomDirectEventName(eventName: String?) = eventName?.replaceFirst("top", "on")
        }
        assertEquals("onChange", DelegatingCallback(0, uiManager).resolveCustomEventName("topChange"))
        // At 44100 Hz, 1000000 microseconds is one second, so the target is 44100 samples.
        assertEquals(44_100L, DelegatingCallback(0, FlacStreamMetadata(44_100)).timeUsToTargetTime(1_000_000L))

        val service = PermissionsService()
        val answered = ArrayList<IntArray>()
        // A callback waiting under request code 7.
        service.pendingRequests[7] = { _, grants -> answered.add(grants) }
        // The callback for the matching code receives the grant results, and the call returns
        // true.
        assertTrue(DelegatingCallback(0, service).onRequestPermissionsResult(7, arrayOf(Manifest.permission.CAMERA), intArrayOf(0)))
        assertArrayEquals(intArrayOf(0), answered.single())
        // The same code a second time returns false because the first result removed the waiting
        // entry.
        assertFalse(DelegatingCallback(0, service).onRequestPermissionsResult(7, arrayOf(Manifest.permission.CAMERA), intArrayOf(0)))

        try {
            // Id 8 expects a Tracks target, so a MediaMetadata target fails the cast.
            DelegatingCallback(8, metadata).invoke(listener)
            throw AssertionError("a target of the wrong type must fail the cast")
        } catch (expected: ClassCastException) {
        }
    }
}
