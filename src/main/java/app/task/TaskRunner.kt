/*
 * A single Runnable does one of many unrelated jobs: the integer kind fixed at construction picks
 * a branch in run, and target holds the object that branch works on, cast to the type that branch
 * expects. Several branches post this same instance again to a handler or view, so one runner acts
 * as a repeating loop until its guard fails. Kind 3 posts a kind-2 runner that wraps it to the
 * main handler, and kind 2 reaches the monitor back through parent.target. Kinds 5 and 17 hand off
 * to private helpers: one dispatches downloads with back-off, the other reads and resets
 * invalidated table ids.
 */
package app.task

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnimationUtils

import androidx.customview.widget.ViewDragHelper
import androidx.drawerlayout.widget.DrawerLayout
import androidx.media3.common.Player

import api.DownloadError
import callback.ErrorCallback
import com.bumptech.glide.RequestManager
import com.google.android.material.textfield.TextInputLayout
import com.tonyodev.fetch2.database.DownloadDatabase
import com.rnfs.Downloader
import com.rnfs.Uploader
import common.ReferenceCleaner
import core.ManagerException
import db.RawQuery
import device.NetworkChecks
import logging.Logger
import menu.DispatchingMenu
import model.DownloadDao
import model.DownloadInfo
import net.UrlChecks
import player.FullScreenPlayerView
import priority.DownloadJob
import priority.PriorityQueueProcessor
import provider.DownloadEventListener
import provider.NetworkMonitor
import ref.TrackedReference
import request.EnqueueAction
import scroll.AutoScroller
import support.ListenerErrors
import sync.TableChangeTracker
import toolbar.ToolbarMenuHost
import ui.DeferredAction

import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Lock

/**
 * kind selects the branch in run; target must have the type that branch casts to, or run throws
 * ClassCastException at the cast.
 */
class TaskRunner(val kind: Int, val target: Any) : Runnable {

    /**
     * Only parent is kept as target, so kind 2 reads the NetworkMonitor through parent.target.
     */
    constructor(parent: TaskRunner, firstResult: Boolean, secondResult: Boolean) : this(2, parent)

    /**
     * Kind 7 invokes block and discards whatever it returns.
     */
    constructor(block: () -> Any) : this(7, block)

    /**
     * The view is held weakly, so once it is collected get() returns null, nothing is reposted and
     * the 200 ms loop ends.
     */
    constructor(fullScreenPlayerView: FullScreenPlayerView) : this(6, WeakReference(fullScreenPlayerView))

    override fun run() {
        when (kind) {
            0 -> {
                val poller = target as ConnectivityPoller
                // Polling loop: while isActive, each tick sends the check broadcast and reposts
                // pollRunnable 10000 ms later, so clearing isActive stops it at the next tick.
                if (poller.isActive) {
                    val intent = Intent("com.amazon.tv.networkmonitor.CONNECTIVITY_CHECK")
                    poller.context.sendBroadcast(intent)
                    poller.handler.postDelayed(poller.pollRunnable, 10000L)
                }
            }
            1 -> {
                val autoScroller = target as AutoScroller
                if (autoScroller.isRunning) {
                    val scroller = autoScroller.animator
                    // The first tick after a start resets the animator: start and last time become
                    // now, stopTime -1 means no stop has been requested, and stopValue is set to
                    // 0.5.
                    if (autoScroller.needsReset) {
                        autoScroller.needsReset = false
                        val currentTime: Long = AnimationUtils.currentAnimationTimeMillis()
                        scroller.startTime = currentTime
                        scroller.stopTime = -1L
                        scroller.lastTime = currentTime
                        scroller.stopValue = 0.5f
                    }
                    // Scrolling ends once a requested stop has run past its ramp-down, or when
                    // shouldAnimate returns false; clearing isRunning keeps the runner from being
                    // posted again.
                    if (scroller.stopTime > 0L && AnimationUtils.currentAnimationTimeMillis() > scroller.stopTime + scroller.rampDownDuration || !autoScroller.shouldAnimate()) {
                        autoScroller.isRunning = false
                    } else {
                        val targetView: View = autoScroller.targetView
                        if (autoScroller.needsCancel) {
                            autoScroller.needsCancel = false
                            val time: Long = SystemClock.uptimeMillis()
                            // ACTION_CANCEL makes the target view drop its in-progress
                            // touch once auto-scroll takes over. recycle returns the event to the
                            // pool.
                            val cancelEvent: MotionEvent = MotionEvent.obtain(time, time, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0)
                            targetView.onTouchEvent(cancelEvent)
                            cancelEvent.recycle()
                        }
                        // lastTime stays 0 only if the reset above never ran, so no elapsed time
                        // can be measured.
                        if (scroller.lastTime == 0L) {
                            throw RuntimeException("Cannot compute scroll delta before calling start()")
                        }
                        val currentTime2: Long = AnimationUtils.currentAnimationTimeMillis()
                        val x: Float = scroller.valueAt(currentTime2)
                        val elapsedTime: Long = currentTime2 - scroller.lastTime
                        scroller.lastTime = currentTime2
                        // The factor 4x - 4x² peaks at 1.0 when x = 0.5. For x = 0.25 it is 1 -
                        // 0.25 = 0.75, so 16 ms elapsed at targetVelocity 0.5 gives (16 * 0.75 *
                        // 0.5).toInt() = 6 px.
                        val delta: Int = (elapsedTime * (x * 4.0f + -4.0f * x * x) * scroller.targetVelocity).toInt()
                        autoScroller.listView.scrollListBy(delta)
                        // Reposting on the next animation frame keeps scrolling going until the
                        // stop check above ends it.
                        targetView.postOnAnimation(this)
                    }
                }
            }
            2 -> {
                val parent = target as TaskRunner
                val monitor = parent.target as NetworkMonitor
                // The stop flag is read under monitor.lock, so a stop from another thread is seen
                // before listeners are touched.
                val stopped: Boolean = synchronized(monitor.lock) { monitor.isStopped }
                if (!stopped) {
                    val iterator = monitor.listeners.iterator()
                    if (iterator.hasNext()) {
                        throw ListenerErrors.fromIterator(iterator)
                    }
                }
                // The flag is read again after listener handling; only a monitor that is still
                // running schedules its next check 300000 ms (five minutes) later.
                val stoppedAfter: Boolean = synchronized(monitor.lock) { monitor.isStopped }
                if (!stoppedAfter) {
                    val workerHandler = monitor.workerHandler
                    val checkRunnable = monitor.checkRunnable
                    synchronized(workerHandler.lock) {
                        // isClosed is checked under the handler's own lock, so no check is posted
                        // to a handler closed concurrently.
                        if (!workerHandler.isClosed) {
                            workerHandler.handler.postDelayed(checkRunnable, 300000L)
                        }
                    }
                }
            }
            3 -> {
                val monitor = target as NetworkMonitor
                val stopped: Boolean = synchronized(monitor.lock) { monitor.isStopped }
                if (!stopped) {
                    // Both checks run here, and the results go to the main handler inside a kind-2
                    // runner that wraps this one.
                    val firstResult = monitor.networkChecker.check(true)
                    val secondResult = monitor.networkChecker.check(false)
                    monitor.mainHandler.post(TaskRunner(this, firstResult, secondResult))
                }
            }
            4 -> {
                ((this.target as EnqueueAction).callback as ErrorCallback).onError(DownloadError.ENQUEUE_NOT_SUCCESSFUL)
            }
            // Kind 4 only reports ENQUEUE_NOT_SUCCESSFUL to the action's callback.
            5 -> {
                this.dispatchDownloads()
            }
            6 -> {
                // Any exception is logged, and it also skips the repost below, which ends the
                // keep-screen-on loop.
                try {
                    ((this.target as WeakReference<*>).get() as FullScreenPlayerView?)?.let { fullScreenPlayerView ->
                        val fullscreenWindow: Window? = fullScreenPlayerView.window
                        fullscreenWindow?.let {
                            val player: Player? = fullScreenPlayerView.binding.playerView.player
                            // A null player counts as not playing, so the keep-screen-on flag is
                            // cleared.
                            if (player?.isPlaying() ?: false) {
                                fullscreenWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                            } else {
                                fullscreenWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                            }
                        }
                        // The repost happens even when the window is null, so the check keeps
                        // running every 200 ms while the view is still reachable.
                        fullScreenPlayerView.uiHandler.postDelayed(this, 200L)
                    }
                } catch (e: Exception) {
                    Logger.logError("ExoPlayer Exception", "Failed to flag FLAG_KEEP_SCREEN_ON on fullscreen.")
                    Logger.logError("ExoPlayer Exception", e.toString())
                }
            }
            7 -> {
                @Suppress("UNCHECKED_CAST")
                (target as () -> Any).invoke()
            }
            8 -> {
                (target as ViewDragHelper).setDragState(ViewDragHelper.STATE_IDLE)
            }
            // Kind 9 peeks the drawer on the edge named by absGravity, sliding it in by edgeSize
            // pixels.
            9 -> {
                val dragCallback = target as DrawerLayout.ViewDragCallback
                val edgeSize: Int = dragCallback.dragger.edgeSize
                val absGravity: Int = dragCallback.absGravity
                val leftEdge: Boolean = absGravity == Gravity.LEFT
                val drawerLayout: DrawerLayout = dragCallback.drawerLayout
                val toCapture: View?
                val childLeft: Int
                if (leftEdge) {
                    toCapture = drawerLayout.findDrawerWithGravity(Gravity.LEFT)
                    // Example: a left drawer 300 px wide with edgeSize 20 gives childLeft -280,
                    // leaving 20 px on screen; with no drawer found, childLeft is just edgeSize.
                    childLeft = (if (toCapture != null) -toCapture.width else 0) + edgeSize
                } else {
                    toCapture = drawerLayout.findDrawerWithGravity(Gravity.RIGHT)
                    // Example: a layout 1080 px wide with edgeSize 20 puts the right drawer's left
                    // edge at 1060.
                    childLeft = drawerLayout.width - edgeSize
                }
                // The slide happens only if the drawer is not already out that far on its side and
                // is unlocked.
                if (toCapture != null && (leftEdge && toCapture.left < childLeft || !leftEdge && toCapture.left > childLeft)
                    && drawerLayout.getDrawerLockMode(toCapture) == DrawerLayout.LOCK_MODE_UNLOCKED) {
                    val layoutParams = toCapture.layoutParams as DrawerLayout.LayoutParams
                    dragCallback.dragger.smoothSlideViewTo(toCapture, childLeft, toCapture.top)
                    layoutParams.isPeeking = true
                    drawerLayout.invalidate()
                    // The drawer on the opposite edge is closed, so the two are never open
                    // together.
                    val toClose: View? = drawerLayout.findDrawerWithGravity(if (absGravity == Gravity.LEFT) Gravity.RIGHT else Gravity.LEFT)
                    toClose?.let {
                        drawerLayout.closeDrawer(it)
                    }
                    // Pending child touches are cancelled so the gesture that started the peek
                    // does not also reach the content views.
                    drawerLayout.cancelChildViewTouch()
                }
            }
            10 -> {
                val requestManager = target as RequestManager
                // Kind 10 registers the request manager as a listener on its own lifecycle.
                requestManager.lifecycle.addListener(requestManager)
            }
            11 -> {
                val task = target as Downloader
                // onTaskCompleted is reached on both success and failure; on failure the same
                // result object carries the exception.
                try {
                    task.download(task.params, task.result)
                    task.params.onTaskCompleted.onTaskCompleted(task.result)
                } catch (e: Exception) {
                    val result = task.result
                    result.exception = e
                    task.params.onTaskCompleted.onTaskCompleted(result)
                }
            }
            12 -> {
                val task = target as Uploader
                // Same pattern as downloads: onUploadComplete always gets the result, with the
                // exception set if upload threw.
                try {
                    task.upload(task.params)
                    task.params.onUploadComplete.onUploadComplete(task.result)
                } catch (e: Exception) {
                    val result = task.result
                    result.exception = e
                    task.params.onUploadComplete.onUploadComplete(result)
                }
            }
            13 -> {
                val cleaner = this.target as ReferenceCleaner
                // Cleans each reference as soon as it is enqueued, until the thread is interrupted.
                while (true) {
                    try {
                        while (true) {
                            // remove() blocks until a reference is enqueued, so the thread idles
                            // when nothing is waiting to be cleaned.
                            cleaner.cleanUp((cleaner.referenceQueue as ReferenceQueue<*>).remove() as TrackedReference)
                        }
                    } catch (e: InterruptedException) {
                        // The interrupt flag is restored before returning so the thread's owner
                        // still sees the interruption.
                        Thread.currentThread().interrupt()
                        return
                    }
                }
            }
            14 -> {
                // Kind 14 rebuilds the options menu from the window callback.
                val host = this.target as ToolbarMenuHost
                val windowCallback = host.windowCallback
                val menu: Menu = host.obtainMenu()
                val dispatchingMenu: DispatchingMenu? = menu as? DispatchingMenu
                // Item-change dispatch is paused while the menu is cleared and refilled; the
                // finally block resumes it even if a callback throws.
                dispatchingMenu?.stopDispatchingItemsChanged()
                try {
                    menu.clear()
                    // If either callback declines, the menu is cleared again and left empty.
                    if (!windowCallback.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu) || !windowCallback.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu)) {
                        menu.clear()
                    }
                } finally {
                    dispatchingMenu?.startDispatchingItemsChanged()
                }
            }
            15 -> {
                (this.target as DeferredAction).perform()
            }
            16 -> {
                // Kind 16 simulates a tap on the end icon; jumpDrawablesToCurrentState skips the
                // pressed-state animation.
                val endIconView: View = (target as TextInputLayout).endLayout.endIconView
                endIconView.performClick()
                endIconView.jumpDrawablesToCurrentState()
            }
            17 -> {
                this.runInvalidation()
            }
            else -> {
                // Any kind outside 0 to 17 only logs this disconnect message.
                Log.d("RNInstallReferrerClient", "InstallReferrerService disconnected")
            }
        }
    }

    /**
     * Runs under the database close read lock so the database cannot be closed mid-query. Each
     * early return still unlocks in the finally block.
     */
    private fun runInvalidation() {
        val tracker = this.target as TableChangeTracker
        val readLock: Lock = tracker.database.closeLock.readLock()
        var tablesToSync: Set<Int>? = null
        try {
            readLock.lock()
            if (!tracker.ensureInitialized()) {
                return
            }
            // compareAndSet clears pendingRefresh, so of several concurrent runs only one
            // continues past this point.
            if (!tracker.pendingRefresh.compareAndSet(true, false)) {
                return
            }
            // An open transaction on the writable database skips this run.
            if (tracker.database.openHelper.writableDatabase.delegate.inTransaction()) {
                return
            }
            val db: DownloadDatabase = tracker.database
            // With write-ahead logging, the flagged ids are read and reset inside one transaction, so none
            // can be flagged between the read and the reset.
            if (db.writeAheadLoggingEnabled) {
                val writableDatabase = db.openHelper.writableDatabase
                writableDatabase.delegate.beginTransaction()
                try {
                    tablesToSync = this.queryInvalidatedIds()
                    writableDatabase.delegate.setTransactionSuccessful()
                } finally {
                    writableDatabase.endTransaction()
                }
            } else {
                tablesToSync = this.queryInvalidatedIds()
            }
        } catch (ex: IllegalStateException) {
            Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", ex)
        } catch (ex: SQLiteException) {
            Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", ex)
        } finally {
            readLock.unlock()
        }
        if (tablesToSync != null && !tablesToSync.isEmpty()) {
            synchronized(tracker.observers) {
                val iterator = tracker.observers.iterator()
                if (iterator.hasNext()) {
                    iterator.next()
                    throw NullPointerException()
                }
            }
        }
    }

    /**
     * Collects column 0 of each row flagged invalidated = 1, and only runs the reset statement
     * when at least one id was found. Callers here hold the close read lock.
     */
    fun queryInvalidatedIds(): HashSet<Int> {
        val tracker = this.target as TableChangeTracker
        val invalidatedIds: HashSet<Int> = HashSet<Int>()
        val cursor: Cursor = tracker.database.query(RawQuery("SELECT * FROM room_table_modification_log WHERE invalidated = 1;", 3))
        try {
            while (cursor.moveToNext()) {
                invalidatedIds.add(cursor.getInt(0))
            }
        } finally {
            // The cursor is closed in finally, even if reading a row throws.
            cursor.close()
        }
        if (!invalidatedIds.isEmpty()) {
            tracker.invalidationReset.statement.executeUpdateDelete()
        }
        return invalidatedIds
    }

    /**
     * canProcess is checked before every step because it can turn false while the loop runs. Each
     * pass either starts eligible downloads or grows the back-off, then schedules the next pass.
     */
    private fun dispatchDownloads() {
        val processor = this.target as PriorityQueueProcessor
        if (!PriorityQueueProcessor.canProcess(processor)) {
            return
        }
        if (processor.downloadManager.canAcceptDownloads() && PriorityQueueProcessor.canProcess(processor)) {
            var backOff = true
            // Pending downloads are read under the processor lock; a failing DAO gives an empty
            // list, which leads to back-off below.
            val pending = synchronized(processor.lock) {
                try {
                    (processor.store.dao as DownloadDao).getPendingSorted()
                } catch (e: Exception) {
                    emptyList()
                }
            }
            if (!pending.isEmpty() && NetworkChecks.isConnected(processor.networkState.context)) {
                val lastIndex = pending.lastIndex
                if (lastIndex >= 0) {
                    var index = 0
                    while (processor.downloadManager.canAcceptDownloads() && PriorityQueueProcessor.canProcess(processor)) {
                        val download = pending[index]
                        val info = download as DownloadInfo
                        val isLocal: Boolean = UrlChecks.isLocalUrl(info.url)
                        // A non-local download stops the whole pass when connectivity is lost, and
                        // so does losing permission to process.
                        if (!isLocal && !NetworkChecks.isConnected(processor.networkState.context) || !PriorityQueueProcessor.canProcess(processor)) {
                            break
                        }
                        var networkType: Int = info.networkType
                        // Type 1 is handled exactly like type 2.
                        if (networkType == 1) {
                            networkType = 2
                        }
                        val context = processor.networkState.context
                        var networkAvailable = false
                        // Type 3 counts as available only when the active network is connected
                        // Wi-Fi.
                        if (networkType == 3) {
                            val activeNetworkInfo: NetworkInfo? = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                                .activeNetworkInfo
                            if (activeNetworkInfo != null && activeNetworkInfo.isConnected && activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI) {
                                networkAvailable = true
                            }
                        }
                        // Type 4 counts as available only when the active network is not metered.
                        if (!networkAvailable && networkType == 4) {
                            if (!(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).isActiveNetworkMetered) {
                                networkAvailable = true
                            }
                        }
                        // Type 2 (and so type 1) needs any connection; any other type never counts
                        // as available.
                        if (!networkAvailable && networkType == 2 && NetworkChecks.isConnected(context)) {
                            networkAvailable = true
                        }
                        // A download is reported as waiting whenever its network rule fails, local
                        // or not.
                        if (!networkAvailable) {
                            (processor.listenerHolder.listener as DownloadEventListener).onWaitingNetwork(download)
                        }
                        if (isLocal || networkAvailable) {
                            if (!processor.downloadManager.isDownloading(info.id) && PriorityQueueProcessor.canProcess(processor)) {
                                val manager = processor.downloadManager
                                synchronized(manager.lock) {
                                    // All start bookkeeping happens under manager.lock, so the
                                    // duplicate and capacity checks cannot race with another
                                    // start.
                                    if (manager.isClosed) {
                                        throw ManagerException("DownloadManager is already shutdown.", 0)
                                    }
                                    if (manager.activeDownloads.containsKey(info.id)) {
                                        manager.logger.debug("DownloadManager already running download $download")
                                    } else if (manager.runningCount >= manager.concurrentLimit) {
                                        manager.logger.debug("DownloadManager cannot init download $download because the download queue is full")
                                    } else {
                                        // The slot is reserved and the id recorded before the job
                                        // is submitted, so a later pass sees the download as
                                        // already running.
                                        manager.runningCount++
                                        manager.activeDownloads.put(info.id, null)
                                        val tracker = manager.tracker
                                        synchronized(tracker.lock) {
                                            tracker.downloads.put(info.id, null)
                                        }
                                        val executor = manager.executor
                                        if (executor != null && !executor.isShutdown) {
                                            executor.execute(DownloadJob(manager, download, 6))
                                        }
                                    }
                                }
                            }
                            // Any local or network-eligible download cancels back-off for this
                            // pass, even if it was not started.
                            backOff = false
                        }
                        // The loop walks the pending list once and stops after the last element.
                        if (index == lastIndex) {
                            break
                        }
                        index++
                    }
                }
            }
            if (backOff) {
                // Back-off goes from 500 ms straight to 60000 ms, then doubles: 120000, 240000.
                // toMinutes truncates, so 60000 logs 1 minute.
                processor.backoffTime = if (processor.backoffTime == 500L) 60000L else processor.backoffTime * 2L
                val minutes = TimeUnit.MILLISECONDS.toMinutes(processor.backoffTime)
                processor.logger.debug("PriorityIterator backoffTime increased to $minutes minute(s)")
            }
        }
        // The next pass is scheduled whenever processing is still allowed, whether or not back-off
        // grew.
        if (PriorityQueueProcessor.canProcess(processor)) {
            processor.scheduleNext()
        }
    }
}
