/*
 * Drives ExpoMpvModule through its Expo module definition. Props are set on a created view and
 * functions are called by name, and results are read back through getPlaybackInfo, getMediaInfo,
 * getTrackList and getCurrentTrackIds. The tests cover how props map to player state and that null
 * props keep the current values. They also cover subtitle track ids and selection, the generated
 * promise action classes, and how numeric arguments are converted to the declared types.
 */
package expo.modules.mpv

import expo.modules.kotlin.Promise
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExpoMpvModuleTest {
    private val module = ExpoMpvModule().definition()
    private val view = module.createView(RuntimeEnvironment.getApplication())

    /**
     * Calls a module function by name on this view, passing the arguments as a list.
     */
    private fun call(name: String, vararg args: Any?) = module.callFunction(view, name, args.toList())

    private fun info(key: String) = (call("getPlaybackInfo") as Map<*, *>)[key]

    private fun media(key: String) = (call("getMediaInfo") as Map<*, *>)[key]

    /**
     * Reduces the track list to (id, selected) pairs.
     */
    private fun tracks() = (call("getTrackList") as List<*>).map { (it as Map<*, *>).let { t -> t["id"] to t["selected"] } }

    @Test
    fun propsReachThePlayer() {
        module.setProp(view, "source", "/media/movie.mkv")
        assertEquals("/media/movie.mkv", media("path"))
        // The title is the last path segment of the source.
        assertEquals("movie.mkv", media("title"))
        module.setProp(view, "paused", true)
        assertEquals(true, info("paused"))
        module.setProp(view, "paused", false)
        assertEquals(false, info("paused"))
        module.setProp(view, "speed", 2)
        module.setProp(view, "volume", 40.5)
        module.setProp(view, "muted", true)
        module.setProp(view, "loop", true)
        module.setProp(view, "hwdec", "mediacodec")
        // The loop prop reads back as looping, and an integer speed of 2 reads back as 2.0.
        assertEquals(listOf(2.0, 40.5, true, true, "mediacodec"), listOf("speed", "volume", "muted", "looping", "hwdec").map(::info))
    }

    @Test
    fun nullSourceAndHwdecKeepTheCurrentValues() {
        module.setProp(view, "source", "/media/a.mp4")
        module.setProp(view, "hwdec", "auto")
        call("seekTo", 7.5)
        // Null source and hwdec leave the loaded file, its position and the decoder unchanged.
        module.setProp(view, "source", null)
        module.setProp(view, "hwdec", null)
        assertEquals("/media/a.mp4", media("path"))
        assertEquals(7.5, info("position"))
        assertEquals("auto", info("hwdec"))
    }

    @Test
    fun functionsDriveThePlayer() {
        module.setProp(view, "source", "/media/a.mp4")
        call("pause")
        call("togglePlay")
        // pause followed by togglePlay leaves the player running.
        assertEquals(false, info("paused"))
        call("togglePlay")
        assertEquals(true, info("paused"))
        call("play")
        assertEquals(false, info("paused"))
        call("seekTo", 30.0)
        // Seeking to 30 and then by -10 leaves the position at 20.
        call("seekBy", -10.0)
        call("setSpeed", 1.5)
        call("setVolume", 80.0)
        call("setMuted", true)
        call("setSubtitleDelay", 0.25)
        // Setting loop-file to inf directly also shows up as looping true.
        call("setPropertyString", "loop-file", "inf")
        assertEquals(listOf(20.0, 1.5, 80.0, true, 0.25, true), listOf("position", "speed", "volume", "muted", "subtitleDelay", "looping").map(::info))

        // Added subtitles get ids 1 and 2 and stay unselected unless the second argument asks for
        // selection.
        call("addSubtitle", "/media/a.en.srt", null, "English", "en")
        call("addSubtitle", "/media/a.fr.srt")
        assertEquals(listOf(1 to false, 2 to false), tracks())
        assertEquals(null, (call("getCurrentTrackIds") as Map<*, *>)["sid"])
        call("setSubtitleTrack", 2)
        call("reloadSubtitles")
        assertEquals(listOf(1 to false, 2 to true), tracks())
        assertEquals(2, (call("getCurrentTrackIds") as Map<*, *>)["sid"])
        // Removing the selected track clears sid.
        call("removeSubtitle", 2)
        assertEquals(listOf(1 to false), tracks())
        assertEquals(null, (call("getCurrentTrackIds") as Map<*, *>)["sid"])
        // Passing "select" selects the new track, which takes id 2 again after the removal.
        call("addSubtitle", "/media/b.srt", "select", null, null)
        assertEquals(listOf(1 to false, 2 to true), tracks())

        // stop clears the path, sets idle and empties the track list.
        call("stop")
        assertEquals(listOf(null, true), listOf("path", "idle").map(::media))
        assertEquals(emptyList<Any>(), tracks())
    }

    @Test
    fun promiseBodiesDriveTheViewInArgsAndResolve() {
        val answers = mutableListOf<Any?>()
        val promise = object : Promise {
            override fun resolve(value: Any?) {
                answers += value
            }

            override fun reject(code: String, message: String?, cause: Throwable?) = fail("$code: $message")
        }
        module.setProp(view, "source", "/media/a.mp4")
        // The promise actions take the view inside the args array. togglePlay and stop resolve
        // with no path, while getMediaInfo resolves with the source path.
        ExpoMpvModuleTogglePlayPromiseAction()(arrayOf(view), promise)
        assertEquals(true, info("paused"))
        ExpoMpvModuleGetMediaInfoPromiseAction()(arrayOf(view), promise)
        ExpoMpvModuleStopPromiseAction()(arrayOf(view), promise)
        assertEquals(listOf(null, "/media/a.mp4", null), answers.map { (it as? Map<*, *>)?.get("path") })
        assertEquals(true, media("idle"))
    }

    @Test
    fun numbersTakeTheDeclaredType() {
        module.setProp(view, "source", "/media/a.mp4")
        // An integer 5 is accepted where a Double is declared.
        call("seekTo", 5)
        assertEquals(5.0, info("position"))
        call("addSubtitle", "/media/a.srt")
        call("addSubtitle", "/media/b.srt")
        // 2.7 passed for the Int track id selects track 2.
        call("setSubtitleTrack", 2.7)
        assertEquals(2, (call("getCurrentTrackIds") as Map<*, *>)["sid"])
    }
}
