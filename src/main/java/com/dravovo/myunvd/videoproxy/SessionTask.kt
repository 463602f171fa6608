/*
 * Runs one deferred session call: action 0 hands a Ref.LongRef to
 * ProxySession.startFullDownloadFrom, and any other action hands a String to
 * HlsProxySession.downloadSegmentAndRelease.
 */
package com.dravovo.myunvd.videoproxy

import java.io.Serializable

import kotlin.jvm.internal.Ref

class SessionTask(
    val session: Any,
    val arg: Serializable,
    val action: Int,
) : Runnable {
    override fun run() {
        // The session and arg must match the chosen branch, or the casts throw ClassCastException.
        when (action) {
            0 -> VideoStreamProxyEngine.ProxySession.startFullDownloadFrom(session as VideoStreamProxyEngine.ProxySession, arg as Ref.LongRef)
            else -> HlsProxySession.downloadSegmentAndRelease(session as HlsProxySession, arg as String)
        }
    }
}
