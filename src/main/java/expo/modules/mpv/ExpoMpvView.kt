/*
 * Drives one mpv player per view through string commands and property writes. Booleans go over as
 * "yes" or "no" and numbers as Double.toString text. The get* methods build new maps and lists
 * from separate property reads on every call, so the view holds no copy of player state.
 */
package expo.modules.mpv

import android.content.Context
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import libmpv.MPVLib

/**
 * The player view: each call becomes an mpv command or property write; the get* calls read mpv's properties.
 */
class ExpoMpvView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
    /**
     * This instance is made once with the view and every method uses it, so what one call writes
     * is what the getters later read.
     */
    private val mpv = MPVLib()

    fun loadFile(url: String) {
        // replace drops whatever is loaded and plays url in its place.
        mpv.command("loadfile", url, "replace")
    }

    fun setHwdec(value: String) {
        mpv.setPropertyString("hwdec", value)
    }

    fun setLooping(loop: Boolean) {
        // "inf" repeats the file without end; getPlaybackInfo reads this property back to report
        // looping.
        mpv.setPropertyString("loop-file", if (loop) "inf" else "no")
    }

    fun setMuted(muted: Boolean) {
        mpv.setPropertyString("mute", flag(muted))
    }

    fun play() {
        mpv.setPropertyString("pause", "no")
    }

    fun pause() {
        mpv.setPropertyString("pause", "yes")
    }

    fun togglePlay() {
        mpv.command("cycle", "pause")
    }

    fun stop() {
        mpv.command("stop")
    }

    fun seekTo(seconds: Double) {
        // 90.0 goes over as "90.0"; absolute here and relative in seekBy decide whether it is a
        // target or an offset.
        mpv.command("seek", seconds.toString(), "absolute")
    }

    fun seekBy(seconds: Double) {
        mpv.command("seek", seconds.toString(), "relative")
    }

    fun setSpeed(speed: Double) {
        mpv.setPropertyString("speed", speed.toString())
    }

    fun setVolume(volume: Double) {
        mpv.setPropertyString("volume", volume.toString())
    }

    // Track ids start at 1; any lower id turns the track off.
    fun setSubtitleTrack(id: Int) {
        mpv.setPropertyString("sid", if (id > 0) id.toString() else "no")
    }

    fun setAudioTrack(id: Int) {
        mpv.setPropertyString("aid", if (id > 0) id.toString() else "no")
    }

    fun addSubtitle(url: String, flag: String, title: String?, lang: String?) {
        val args = mutableListOf("sub-add", url, flag)
        // sub-add takes its arguments by position, so a set lang needs the title slot filled:
        // title null and lang "en" send sub-add, url, flag, "", "en".
        if (title != null || lang != null) args += title.orEmpty()
        // Title "Eng" with lang null ends the list at "Eng"; with both null only sub-add, url and
        // flag are sent.
        if (lang != null) args += lang
        mpv.command(*args.toTypedArray())
    }

    fun removeSubtitle(id: Int) {
        mpv.command("sub-remove", id.toString())
    }

    fun reloadSubtitles() {
        mpv.command("sub-reload")
    }

    fun setSubtitleDelay(seconds: Double) {
        mpv.setPropertyString("sub-delay", seconds.toString())
    }

    fun setPropertyString(name: String, value: String) {
        mpv.setPropertyString(name, value)
    }

    /**
     * Each value comes from its own property read, in the order listed, so the map is no single
     * snapshot; looping is true for any loop-file value but "no", such as setLooping's "inf".
     */
    fun getPlaybackInfo(): Map<String, Any?> = mapOf(
        "position" to mpv.getPropertyDouble("time-pos"),
        "paused" to mpv.getPropertyBoolean("pause"),
        "speed" to mpv.getPropertyDouble("speed"),
        "volume" to mpv.getPropertyDouble("volume"),
        "muted" to mpv.getPropertyBoolean("mute"),
        "looping" to (mpv.getPropertyString("loop-file") != "no"),
        "hwdec" to mpv.getPropertyString("hwdec"),
        "subtitleDelay" to mpv.getPropertyDouble("sub-delay"),
    )

    /**
     * A missing track-list/count counts as 0 and gives an empty list; otherwise the index runs
     * from 0 to count-1, so the third track reads track-list/2/id.
     */
    fun getTrackList(): List<Map<String, Any?>> = (0 until (mpv.getPropertyInt("track-list/count") ?: 0)).map {
        val track = "track-list/$it/"
        mapOf(
            "id" to mpv.getPropertyInt(track + "id"),
            "type" to mpv.getPropertyString(track + "type"),
            "title" to mpv.getPropertyString(track + "title"),
            "lang" to mpv.getPropertyString(track + "lang"),
            "selected" to mpv.getPropertyBoolean(track + "selected"),
            "external" to mpv.getPropertyBoolean(track + "external"),
            "externalFilename" to mpv.getPropertyString(track + "external-filename"),
        )
    }

    // A type with no track selected gives null.
    fun getCurrentTrackIds(): Map<String, Int?> = mapOf(
        "sid" to mpv.getPropertyInt("sid"),
        "aid" to mpv.getPropertyInt("aid"),
    )

    fun getMediaInfo(): Map<String, Any?> = mapOf(
        "path" to mpv.getPropertyString("path"),
        "filename" to mpv.getPropertyString("filename"),
        "title" to mpv.getPropertyString("media-title"),
        "idle" to mpv.getPropertyBoolean("idle-active"),
    )

    /**
     * Encodes a boolean as yes or no for mpv flags; setMuted uses it, while setLooping writes
     * "inf" in place of "yes".
     */
    private fun flag(value: Boolean) = if (value) "yes" else "no"
}
