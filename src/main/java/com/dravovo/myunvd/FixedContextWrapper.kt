/*
 * Wraps a base context so that broadcast receivers registered through it get an export flag on API
 * 33 and above. Calls without flags become not exported. Calls that pass flags but no export
 * choice get RECEIVER_NOT_EXPORTED added. On older releases every call goes straight to the base
 * context unchanged.
 */
package com.dravovo.myunvd

import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log

// On API 33+ receivers must state whether they are exported; default to not exported
class FixedContextWrapper(base: android.content.Context) : android.content.ContextWrapper(base) {

    override fun registerReceiver(receiver: android.content.BroadcastReceiver?, filter: IntentFilter?): Intent? {
        // On API 33+, the flagless call is turned into the flagged call with
        // RECEIVER_NOT_EXPORTED.
        return if (Build.VERSION.SDK_INT >= 33) {
            try {
                super.registerReceiver(receiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED)
            } catch (e: Exception) {
                Log.e("FixedContextWrapper", "注册 BroadcastReceiver 失败", e)
                try {
                    super.registerReceiver(receiver, filter, 0)
                } catch (e2: Exception) {
                    Log.e("FixedContextWrapper", "使用原始方法也失败", e2)
                    null
                }
            }
        } else {
            // Below API 33 the export flags do not exist, so the plain call is used.
            super.registerReceiver(receiver, filter)
        }
    }

    override fun registerReceiver(receiver: android.content.BroadcastReceiver?, filter: IntentFilter?, flags: Int): Intent? {
        return if (Build.VERSION.SDK_INT >= 33) {
            // For example, 0 becomes RECEIVER_NOT_EXPORTED. A value that already has
            // RECEIVER_EXPORTED or RECEIVER_NOT_EXPORTED is kept as is. Any other value keeps its
            // bits and gets RECEIVER_NOT_EXPORTED ORed in. The `and` binds tighter than `!=`, so
            // each test masks a single bit.
            val actualFlags = if (flags == 0) android.content.Context.RECEIVER_NOT_EXPORTED
            else if (flags and android.content.Context.RECEIVER_NOT_EXPORTED != 0 || flags and android.content.Context.RECEIVER_EXPORTED != 0) flags
            else flags or android.content.Context.RECEIVER_NOT_EXPORTED
            super.registerReceiver(receiver, filter, actualFlags)
        } else {
            super.registerReceiver(receiver, filter, flags)
        }
    }

    // 兼容其他重载方法
    override fun registerReceiver(receiver: android.content.BroadcastReceiver?, filter: IntentFilter?, broadcastPermission: String?, scheduler: android.os.Handler?): Intent? {
        // This does the same as the two-argument version, but passes the permission and handler
        // through along with RECEIVER_NOT_EXPORTED, with the same single retry and null on
        // failure.
        return if (Build.VERSION.SDK_INT >= 33) {
            try {
                super.registerReceiver(receiver, filter, broadcastPermission, scheduler, android.content.Context.RECEIVER_NOT_EXPORTED)
            } catch (e: Exception) {
                Log.e("FixedContextWrapper", "注册 BroadcastReceiver 失败", e)
                try {
                    super.registerReceiver(receiver, filter, broadcastPermission, scheduler, 0)
                } catch (e2: Exception) {
                    Log.e("FixedContextWrapper", "使用原始方法也失败", e2)
                    null
                }
            }
        } else {
            super.registerReceiver(receiver, filter, broadcastPermission, scheduler)
        }
    }

    override fun registerReceiver(receiver: android.content.BroadcastReceiver?, filter: IntentFilter?, broadcastPermission: String?, scheduler: android.os.Handler?, flags: Int): Intent? {
        return if (Build.VERSION.SDK_INT >= 33) {
            // This uses the same flag rule as the three-argument overload.
            val actualFlags = if (flags == 0) android.content.Context.RECEIVER_NOT_EXPORTED
            else if (flags and android.content.Context.RECEIVER_NOT_EXPORTED != 0 || flags and android.content.Context.RECEIVER_EXPORTED != 0) flags
            else flags or android.content.Context.RECEIVER_NOT_EXPORTED
            super.registerReceiver(receiver, filter, broadcastPermission, scheduler, actualFlags)
        } else {
            super.registerReceiver(receiver, filter, broadcastPermission, scheduler, flags)
        }
    }
}
