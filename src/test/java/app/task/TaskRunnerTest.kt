/*
 * Covers the remaining TaskRunner kinds one at a time under Robolectric; each runner is built from
 * a kind number and the object it acts on, or from that object or a lambda alone for the kinds
 * without a number. The main looper's shadow is idled by hand to fire posted and delayed work, so
 * each test decides exactly how far time moves. fake turns a name-and-arguments handler into an
 * interface proxy, which stands in for Player, Window.Callback and MenuPresenter, while the
 * transfer kinds use real temporary files and a local HTTP server.
 */
package app.task

import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.view.Window
import android.view.WindowManager
import android.widget.ListView
import androidx.customview.widget.ViewDragHelper
import androidx.drawerlayout.widget.DrawerLayout
import androidx.media3.common.Player
import api.DownloadError
import com.android.internal.view.menu.MenuPresenter
import com.bumptech.glide.RequestManager
import com.google.android.material.textfield.TextInputLayout
import com.sun.net.httpserver.HttpServer
import com.rnfs.DownloadParams
import com.rnfs.DownloadResult
import com.rnfs.Downloader
import com.rnfs.UploadParams
import com.rnfs.UploadResult
import com.rnfs.Uploader
import common.ReferenceCleaner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import player.FullScreenPlayerView
import provider.NetworkMonitor
import ref.TrackedReference
import request.EnqueueAction
import scroll.AutoScroller
import toolbar.ToolbarMenuHost
import java.io.File
import java.lang.ref.Reference
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TaskRunnerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val main = shadowOf(Looper.getMainLooper())

    @Suppress("UNCHECKED_CAST")
    private fun <T> fake(type: Class<T>, handler: (String, Array<Any?>) -> Any?): T =
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            handler(method.name, args ?: emptyArray()) ?: when (method.returnType) {
                java.lang.Boolean.TYPE -> false
                Integer.TYPE -> 0
                else -> null
            }
        } as T

    @Test
    fun kind0PollsConnectivityWhileActive() {
        val poller = ConnectivityPoller(app, Handler(Looper.getMainLooper()))
        poller.isActive = true
        // One direct run sends the first broadcast and posts the next check; the 10 seconds of
        // idling then fire exactly one more, for two in all.
        poller.pollRunnable.run()
        main.idleFor(10, TimeUnit.SECONDS)
        val sent = shadowOf(app).broadcastIntents
        assertEquals(List(2) { "com.amazon.tv.networkmonitor.CONNECTIVITY_CHECK" }, sent.map { it.action })
        // Clearing isActive ends the chain: 30 more seconds add no broadcast.
        poller.isActive = false
        main.idleFor(30, TimeUnit.SECONDS)
        assertEquals(2, sent.size)
    }

    /**
     * Records scroll deltas and touch actions instead of acting on them, and lets the test decide
     * whether the list can still scroll.
     */
    class FakeList(context: android.content.Context) : ListView(context) {
        val deltas = ArrayList<Int>()
        val actions = ArrayList<Int>()
        var canScroll = true
        override fun canScrollList(direction: Int) = canScroll
        override fun scrollListBy(y: Int) {
            deltas.add(y)
        }
        /**
         * Returns the result of add, which is always true, so every event counts as handled.
         */
        override fun onTouchEvent(ev: MotionEvent): Boolean = actions.add(ev.action)
    }

    @Test
    fun kind1ScrollsEachFrameUntilTheListEnds() {
        val list = FakeList(app)
        val scroller = AutoScroller(list)
        scroller.animator.rampUpDuration = 0
        scroller.animator.targetVelocity = 0.5f
        scroller.isRunning = true
        // needsReset and needsCancel make the first frame reset its timing and send one
        // ACTION_CANCEL, the only action recorded; with no time elapsed, that frame scrolls by 0.
        scroller.needsReset = true
        scroller.needsCancel = true
        val frame = TaskRunner(1, scroller)
        frame.run()
        main.idleFor(16, TimeUnit.MILLISECONDS)
        frame.run()
        // Full ramp (x 0.5) at 0.5 px/ms over 16 ms.
        assertEquals(listOf(0, 8), list.deltas)
        assertEquals(listOf(MotionEvent.ACTION_CANCEL), list.actions)
        // Once the list can't scroll any further, the frame stops the scroller without adding a
        // delta.
        list.canScroll = false
        frame.run()
        assertFalse(scroller.isRunning)
        assertEquals(2, list.deltas.size)

        // A scroller marked running but never given the reset and cancel flags throws on its first
        // frame.
        val unstarted = AutoScroller(list).apply { isRunning = true; animator.targetVelocity = 1f }
        list.canScroll = true
        assertThrows(RuntimeException::class.java) { TaskRunner(1, unstarted).run() }
    }

    @Test
    fun kinds3And2CheckTheNetworkAndRepeat() {
        val monitor = NetworkMonitor(app, Handler(Looper.getMainLooper()), Handler(Looper.getMainLooper()))
        // Running checkRunnable and idling lets its follow-up run, which schedules the next check
        // 300000 ms ahead; the check after that schedules the same gap again.
        monitor.checkRunnable.run()
        main.idle()
        // The follow-up reschedules the check in 5 minutes.
        assertEquals(300000L, main.nextScheduledTaskTime.toMillis() - android.os.SystemClock.uptimeMillis())
        main.idleFor(300, TimeUnit.SECONDS)
        assertEquals(300000L, main.nextScheduledTaskTime.toMillis() - android.os.SystemClock.uptimeMillis())

        // With the worker handler closed, the next follow-up schedules nothing, and the looper
        // ends idle with no pending task.
        monitor.workerHandler.isClosed = true
        main.idleFor(300, TimeUnit.SECONDS)
        assertTrue(main.isIdle && main.nextScheduledTaskTime.isZero)

        monitor.listeners.add("listener")
        // Wraps a kind 3 runner in another runner; with a listener registered this throws
        // IllegalStateException, and after isStopped it returns quietly and a fresh check
        // schedules nothing.
        val followUp = TaskRunner(TaskRunner(3, monitor), true, false)
        assertThrows(IllegalStateException::class.java) { followUp.run() }
        monitor.isStopped = true
        followUp.run()
        monitor.checkRunnable.run()
        assertTrue(main.nextScheduledTaskTime.isZero)
    }

    @Test
    fun kinds4To16HandTheirWorkOn() {
        var error: DownloadError? = null
        // Kind 4 reports ENQUEUE_NOT_SUCCESSFUL to the action's callback.
        TaskRunner(4, EnqueueAction { error = it }).run()
        assertEquals(DownloadError.ENQUEUE_NOT_SUCCESSFUL, error)

        var ran = 0
        // The lambda-only constructor runs its lambda once and kind 15 runs the DeferredAction
        // once, so ran is 1 + 10 = 11.
        TaskRunner { ran++ }.run()
        TaskRunner(15, ui.DeferredAction { ran += 10 }).run()
        assertEquals(11, ran)

        val dragHelper = ViewDragHelper(20)
        dragHelper.setDragState(ViewDragHelper.STATE_DRAGGING)
        // Kind 8 moves a helper from dragging back to idle.
        TaskRunner(8, dragHelper).run()
        assertEquals(ViewDragHelper.STATE_IDLE, dragHelper.viewDragState)

        val requests = RequestManager(RequestManager.Lifecycle())
        // Kind 10 registers the RequestManager as a listener of its own lifecycle.
        TaskRunner(10, requests).run()
        assertEquals(setOf(requests), requests.lifecycle.listeners)

        val input = TextInputLayout(app)
        input.endLayout.endIconView.setOnClickListener { ran = -1 }
        // Kind 16 performs a click on the end icon, whose listener sets ran to -1.
        TaskRunner(16, input).run()
        assertEquals(-1, ran)

        // Kind 18 accepts any object and only logs the disconnect under RNInstallReferrerClient.
        TaskRunner(18, Any()).run()
        assertEquals("InstallReferrerService disconnected", ShadowLog.getLogsForTag("RNInstallReferrerClient").single().msg)
    }

    @Test
    fun kind6KeepsTheScreenOnWhilePlaying() {
        var playing = true
        val view = FullScreenPlayerView(app)
        // The fake answers every player call with playing, so isPlaying follows the variable.
        view.binding.playerView.player = fake(Player::class.java) { _, _ -> playing }
        val keepOn = { view.window!!.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        // The runner built from the view alone sets FLAG_KEEP_SCREEN_ON while playing and checks
        // again, so the flag is gone within 200 ms of playback stopping.
        TaskRunner(view).run()
        assertTrue(keepOn())
        playing = false
        main.idleFor(200, TimeUnit.MILLISECONDS)
        assertFalse(keepOn())

        // A player whose every call throws makes the next check log the failure under ExoPlayer
        // Exception.
        view.binding.playerView.player = fake(Player::class.java) { _, _ -> throw IllegalStateException("released") }
        main.idleFor(200, TimeUnit.MILLISECONDS)
        val logged = ShadowLog.getLogsForTag("ExoPlayer Exception").map { it.msg }
        assertEquals("Failed to flag FLAG_KEEP_SCREEN_ON on fullscreen.", logged[0])
        // After an exception the loop ends.
        main.idleFor(1, TimeUnit.SECONDS)
        assertEquals(2, ShadowLog.getLogsForTag("ExoPlayer Exception").size)
    }

    @Test
    fun kind9PeeksAnUnlockedDrawer() {
        val layout = DrawerLayout(app)
        val left = View(app)
        val right = View(app)
        layout.addView(left, DrawerLayout.LayoutParams(300, 1000, Gravity.LEFT))
        layout.addView(right, DrawerLayout.LayoutParams(300, 1000, Gravity.RIGHT))
        // Both drawers are 300 px wide in a 1080 by 1920 layout, so when closed the right drawer
        // sits at 1080 and the left at -300.
        layout.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY))
        layout.layout(0, 0, 1080, 1920)
        // A peek shows 20 px, the same number given to ViewDragHelper: the right drawer moves from
        // 1080 to 1060, and the left from -300 to -280.
        val rightPeek = TaskRunner(9, DrawerLayout.ViewDragCallback(Gravity.RIGHT, ViewDragHelper(20), layout))
        // Locked closed, the right drawer does not peek.
        layout.lockModes[Gravity.RIGHT] = DrawerLayout.LOCK_MODE_LOCKED_CLOSED
        rightPeek.run()
        assertEquals(1080, right.left)
        layout.lockModes[Gravity.RIGHT] = DrawerLayout.LOCK_MODE_UNLOCKED
        rightPeek.run()
        assertEquals(1060, right.left)
        assertTrue((right.layoutParams as DrawerLayout.LayoutParams).isPeeking)

        TaskRunner(9, DrawerLayout.ViewDragCallback(Gravity.LEFT, ViewDragHelper(20), layout)).run()
        assertEquals(-280, left.left)
        // The opposite drawer closes.
        assertEquals(1080, right.left)
    }

    @Test
    fun kinds11And12ReportOnceEitherWay() {
        // A 10-byte source, so a full copy or upload reports 10.
        val source = File.createTempFile("src", ".bin").apply { writeBytes(ByteArray(10)) }
        val results = ArrayList<DownloadResult>()
        val target = File.createTempFile("dst", ".bin")
        // Kind 11 calls its callback exactly once, whether the copy succeeds (10 bytes, no
        // exception) or the source is missing (0 bytes, FileNotFoundException).
        TaskRunner(11, Downloader(DownloadParams(source.toURI().toURL(), target, { results.add(it) }))).run()
        TaskRunner(11, Downloader(DownloadParams(File(source.path + ".gone").toURI().toURL(), target, { results.add(it) }))).run()
        assertEquals(listOf(10L, 0L), results.map { it.bytesWritten })
        assertEquals(listOf(null, java.io.FileNotFoundException::class.java), results.map { it.exception?.javaClass })

        // Port 0 lets the system pick a free port; the handler answers with the size of the body
        // it got, so a full upload of the source reads back as "10".
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val size = ex.requestBody.readBytes().size.toString().toByteArray()
            ex.sendResponseHeaders(200, size.size.toLong())
            ex.responseBody.use { it.write(size) }
        }
        server.start()
        val url = java.net.URL("http://127.0.0.1:${server.address.port}/upload")
        val uploads = ArrayList<UploadResult>()
        TaskRunner(12, Uploader(UploadParams(url, source, { uploads.add(it) }))).run()
        server.stop(0)
        // With the server stopped, the second upload still reports once, with a null body and an
        // IOException.
        TaskRunner(12, Uploader(UploadParams(url, source, { uploads.add(it) }))).run()
        assertEquals(listOf("10", null), uploads.map { it.body })
        assertNull(uploads[0].exception)
        assertTrue(uploads[1].exception is java.io.IOException)
    }

    @Test
    fun kind13CleansEnqueuedReferences() {
        val cleaner = ReferenceCleaner()
        val closed = CountDownLatch(1)
        // The lambda runs when the cleaner takes the reference off its queue; enqueue puts it
        // there by hand, without any garbage collection.
        val reference = TrackedReference(Any(), cleaner.referenceQueue) { closed.countDown() }
        reference.enqueue()
        // The cleaner waits on its queue on a daemon thread until that thread is interrupted.
        val thread = Thread(TaskRunner(13, cleaner)).apply { isDaemon = true }
        thread.start()
        assertTrue(closed.await(5, TimeUnit.SECONDS))
        // Interrupting the thread is what ends the cleaner's wait on the queue.
        thread.interrupt()
        thread.join(5000)
        assertFalse(thread.isAlive)
    }

    @Test
    fun kind14RebuildsTheToolbarMenu() {
        var create = true
        var prepare = true
        // onCreatePanelMenu adds two items and answers create, and onPreparePanel answers prepare;
        // together these two values decide whether a rebuilt menu keeps its items.
        val callback = fake(Window.Callback::class.java) { name, args ->
            when (name) {
                "onCreatePanelMenu" -> { (args[1] as Menu).add("a"); (args[1] as Menu).add("b"); create }
                "onPreparePanel" -> prepare
                else -> null
            }
        }
        val host = ToolbarMenuHost(app, callback)
        val menu = host.obtainMenu() as com.android.internal.view.menu.MenuBuilder
        var updates = 0
        // The menu holds its presenters weakly, so the test keeps this one reachable to the end.
        val presenter = fake(MenuPresenter::class.java) { name, _ -> if (name == "updateMenuView") updates++; null }
        menu.addMenuPresenter(presenter)
        val rebuild = TaskRunner(14, host)
        rebuild.run()
        // Two rebuilds leave 2 items, not 4, so each rebuild clears the menu before creating it
        // again.
        rebuild.run()
        assertEquals(2, menu.size())
        // Each rebuild tells the presenter once.
        assertEquals(2, updates)
        prepare = false
        // A false from onPreparePanel leaves the menu empty, and so does a false from
        // onCreatePanelMenu, even though that call added items first.
        rebuild.run()
        assertEquals(0, menu.size())
        create = false
        prepare = true
        rebuild.run()
        assertEquals(0, menu.size())
        Reference.reachabilityFence(presenter)
    }
}
