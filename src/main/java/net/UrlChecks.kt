/*
 * Decides from the url's scheme alone whether a url can be read without the network.
 */
package net

import android.net.Uri

object UrlChecks {
    /**
     * True for a url that needs no network: a file or content url, or a bare path.
     */
    @JvmStatic
    fun isLocalUrl(url: String): Boolean {
        val scheme = Uri.parse(url).scheme
        // A path such as /sdcard/a.mp4 parses with no scheme, so it counts as local, while http,
        // https and any other scheme count as needing the network.
        return scheme == null || scheme == "file" || scheme == "content"
    }
}
