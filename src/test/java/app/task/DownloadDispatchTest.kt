/*
 * Drives PriorityQueueProcessor through TaskRunner kind 5 under Robolectric, with a shadowed
 * active network, a DownloadStore whose pending list comes from a lambda, and a DownloadManager
 * whose work records each started id and then blocks on one shared latch. Because every started
 * download parks on that latch, the slots stay taken for the whole pass, so the tests can check
 * how the slot limit and the network type decide which items start and which are reported to the
 * listener as waiting. After each pass the latch is released and the executor drained before
 * anything is asserted, and the back-off is read from backoffTime.
 */
package app.task

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Handler
import android.os.Looper
import core.ManagerException
import model.DownloadInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import priority.DownloadManager
import priority.DownloadStore
import priority.ListenerHolder
import priority.NetworkState
import priority.PriorityQueueProcessor
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DownloadDispatchTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Synchronized because ids are added on the manager's executor thread and read on the test
     * thread.
     */
    private val started: MutableList<Int> = Collections.synchronizedList(ArrayList())
    /**
     * Filled by the listener holder in call order, so the tests compare it with an exact ordered
     * list.
     */
    private val waiting = ArrayList<Int>()
    /**
     * One latch for the whole test: once pass counts it down, any later download in the same test
     * runs straight through without blocking.
     */
    private val gate = CountDownLatch(1)

    /**
     * A null type clears the active network, which the no-network back-off test relies on; any
     * other type becomes a connected NetworkInfo of that type.
     */
    private fun network(type: Int?) {
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(type?.let {
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED)
        })
    }

    private fun processor(limit: Int, pending: () -> List<DownloadInfo>): PriorityQueueProcessor {
        // Each started download holds its slot until the pass is over.
        val manager = DownloadManager(limit, Executors.newSingleThreadExecutor()) { started.add(it.id); gate.await() }
        return PriorityQueueProcessor(manager, DownloadStore(pending), NetworkState(app), ListenerHolder { waiting.add(it.id) },
            Handler(Looper.getMainLooper()))
    }

    /**
     * Runs one dispatch pass, then always opens the latch and waits up to 5 seconds for the
     * executor to finish, so started holds every id before the asserts, even when run throws.
     */
    private fun pass(processor: PriorityQueueProcessor) {
        try {
            TaskRunner(5, processor).run()
        } finally {
            gate.countDown()
            processor.downloadManager.executor!!.apply { shutdown(); awaitTermination(5, TimeUnit.SECONDS) }
        }
    }

    /**
     * Ids are 1-based in argument order, so items(1, 2, 3, 4) gives ids 1 to 4 whose last values
     * are 1 to 4; that last value is what the network tests vary.
     */
    private fun items(vararg types: Int) = types.mapIndexed { i, type -> DownloadInfo(i + 1, "https://example.org/${i + 1}", type) }

    @Test
    fun networkTypesPickWhatStarts() {
        network(ConnectivityManager.TYPE_MOBILE)
        val local = DownloadInfo(5, "file:///sdcard/a.bin", 3)
        // A limit of 10 is above the five items, so only the network decides what starts here.
        val onMobile = processor(10) { items(1, 2, 3, 4) + local }
        pass(onMobile)
        // A local file starts without its network; the listener still hears it waits.
        assertEquals(listOf(1, 2, 5), started.sorted())
        assertEquals(listOf(3, 4, 5), waiting)
        // A pass that started something leaves the back-off at 500 ms even though items still
        // wait; a pass where nothing starts gives 60000 ms instead, as the last test shows.
        assertEquals(500L, onMobile.backoffTime)

        started.clear()
        waiting.clear()
        network(ConnectivityManager.TYPE_WIFI)
        pass(processor(10) { items(1, 2, 3, 4) })
        assertEquals(listOf(1, 2, 3, 4), started.sorted())
        assertEquals(emptyList<Int>(), waiting)
    }

    @Test
    fun runningFullAndClosedManager() {
        network(ConnectivityManager.TYPE_WIFI)
        val full = processor(1) { items(2, 2, 2) }
        // An entry with a null value is enough for id 1 to count as running.
        full.downloadManager.activeDownloads[1] = null
        pass(full)
        // 1 is already running and is skipped; 2 takes the one slot, so 3 waits for the next pass.
        assertEquals(listOf(2), started)
        assertEquals(500L, full.backoffTime)

        val closed = processor(1) { items(2) }
        closed.downloadManager.isClosed = true
        // The finally block in pass still opens the latch and shuts the executor down when run
        // throws.
        val e = assertThrows(ManagerException::class.java) { pass(closed) }
        assertEquals("DownloadManager is already shutdown.", e.message)
    }

    @Test
    fun backOffDoublesWhileNothingCanStart() {
        // With no active network nothing can start, so this pass sets the back-off to 60000 ms.
        network(null)
        val noNetwork = processor(1) { items(2) }
        pass(noNetwork)
        assertEquals(60000L, noNetwork.backoffTime)
        // Stopping keeps this processor's rescheduled pass from running when the main looper is
        // idled below.
        noNetwork.isStopped = true

        network(ConnectivityManager.TYPE_WIFI)
        // A store that throws counts as a pass where nothing starts; the exception does not escape
        // run, since the call is not wrapped in assertThrows.
        val failing = processor(1) { throw IllegalStateException("db") }
        TaskRunner(5, failing).run()
        assertEquals(60000L, failing.backoffTime)
        // Each pass schedules the next after the current back-off.
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS)
        // The back-off doubles with each scheduled pass: 60000, then 120000, then 240000 ms, which
        // the log reports as 240000 / 60000 = 4 minutes.
        assertEquals(120000L, failing.backoffTime)
        shadowOf(Looper.getMainLooper()).idleFor(120, TimeUnit.SECONDS)
        assertEquals(240000L, failing.backoffTime)
        val logged = ShadowLog.getLogsForTag("PriorityQueueProcessor").map { it.msg }
        assertEquals("PriorityIterator backoffTime increased to 4 minute(s)", logged.last())

        failing.isStopped = true
        shadowOf(Looper.getMainLooper()).idleFor(240, TimeUnit.SECONDS)
        // Once stopped, idling past the scheduled time leaves the back-off at 240000 ms, so no
        // further pass ran.
        assertEquals(240000L, failing.backoffTime)
    }
}
