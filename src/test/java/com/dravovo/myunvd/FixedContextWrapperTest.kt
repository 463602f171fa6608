/*
 * Checks that FixedContextWrapper adds RECEIVER_NOT_EXPORTED to receiver registrations that carry
 * no export flag, and that it retries a refused registration with no flags. A fake base context
 * records every flags value it receives. It throws SecurityException whenever a predicate says so.
 * The tests therefore read the wrapper's behaviour from the recorded list and from whether an
 * intent comes back.
 */
package com.dravovo.myunvd

import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FixedContextWrapperTest {
    /** The context under the wrapper: records each call's flags, refusing flagged calls or all calls. */
    private class Base(private val refuse: (Int) -> Boolean) : ContextWrapper(RuntimeEnvironment.getApplication()) {
        /**
         * Every flags value passed down, in call order, including the ones whose call then throws.
         */
        val flags = mutableListOf<Int>()

        private fun record(flags: Int): Intent {
            this.flags += flags
            // Recording before throwing lets a test see both the refused attempt and the retry
            // that follows it.
            if (refuse(flags)) throw SecurityException("refused")
            return Intent("sticky")
        }

        override fun registerReceiver(receiver: BroadcastReceiver?, filter: IntentFilter?, flags: Int) = record(flags)

        override fun registerReceiver(
            receiver: BroadcastReceiver?, filter: IntentFilter?, broadcastPermission: String?, scheduler: Handler?, flags: Int,
        ) = record(flags)
    }

    private val filter = IntentFilter("com.dravovo.myunvd.TEST")

    @Test
    fun receiversGetNotExportedUnlessTheCallerSetAnExportFlag() {
        val base = Base { false }
        val wrapper = FixedContextWrapper(base)
        wrapper.registerReceiver(null, filter)
        wrapper.registerReceiver(null, filter, 0)
        wrapper.registerReceiver(null, filter, Context.RECEIVER_EXPORTED)
        wrapper.registerReceiver(null, filter, Context.RECEIVER_VISIBLE_TO_INSTANT_APPS)
        wrapper.registerReceiver(null, filter, null, null)
        wrapper.registerReceiver(null, filter, null, null, Context.RECEIVER_EXPORTED)
        val notExported = Context.RECEIVER_NOT_EXPORTED
        // Worked trace: the two-argument form, the four-argument form and an explicit 0 all become
        // NOT_EXPORTED, EXPORTED passes unchanged, and VISIBLE_TO_INSTANT_APPS alone gets
        // NOT_EXPORTED OR'ed in.
        assertEquals(
            listOf(notExported, notExported, Context.RECEIVER_EXPORTED, Context.RECEIVER_VISIBLE_TO_INSTANT_APPS or notExported,
                notExported, Context.RECEIVER_EXPORTED),
            base.flags,
        )
    }

    @Test
    fun failingFlaggedCallIsRetriedWithNoFlagsThenGivesNull() {
        // Refuses any non-zero flags, so only the retry with 0 is accepted.
        val flaggedRefused = Base { it != 0 }
        assertNotNull(FixedContextWrapper(flaggedRefused).registerReceiver(null, filter))
        assertNotNull(FixedContextWrapper(flaggedRefused).registerReceiver(null, filter, null, null))
        // Each overload makes two base calls: NOT_EXPORTED, which is refused, then 0, which is
        // accepted.
        assertEquals(listOf(Context.RECEIVER_NOT_EXPORTED, 0, Context.RECEIVER_NOT_EXPORTED, 0), flaggedRefused.flags)
        val allRefused = Base { true }
        // When the retry is refused too, the wrapper returns null instead of letting the exception
        // out.
        assertNull(FixedContextWrapper(allRefused).registerReceiver(null, filter))
        assertNull(FixedContextWrapper(allRefused).registerReceiver(null, filter, null, null))
    }
}
