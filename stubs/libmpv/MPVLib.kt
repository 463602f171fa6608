// Stand-in for libmpv (mpv's native player library): keeps the player's properties and carries out its commands on them; nothing is decoded or rendered.
package libmpv

/**
 * One player. Commands and property writes answer 0, or a negative error code like mpv's client API.
 * Only external subtitles (sub-add) make tracks, as no file is demuxed.
 */
class MPVLib {
    private class Track(val id: Int, val type: String, val file: String, val title: String?, val lang: String?)

    private var path: String? = null
    private var position: Double? = null
    private val tracks = mutableListOf<Track>()
    private val selected = mutableMapOf<String, Int?>()
    private val props = mutableMapOf<String, Any>(
        "pause" to false, "mute" to false, "speed" to 1.0, "volume" to 100.0, "sub-delay" to 0.0,
        "loop-file" to "no", "hwdec" to "no",
    )
    private val ranges = mapOf("speed" to 0.01..100.0, "volume" to 0.0..130.0)

    fun command(vararg args: String): Int {
        when (args.firstOrNull()) {
            "loadfile" -> {
                // The file counts as loaded at once, at position 0, whereas mpv's loadfile loads
                // asynchronously, so path and time-pos appear only after the file opens.
                path = args.getOrNull(1) ?: return ERROR_COMMAND
                position = 0.0
                tracks.clear()
                selected.clear()
            }
            "stop" -> {
                path = null
                position = null
                tracks.clear()
                selected.clear()
            }
            "seek" -> {
                val current = position ?: return ERROR_COMMAND
                val target = args.getOrNull(1)?.toDoubleOrNull() ?: return ERROR_COMMAND
                position = when (args.getOrElse(2) { "relative" }) {
                    "absolute" -> target
                    "relative" -> current + target
                    else -> return ERROR_COMMAND
                }.coerceAtLeast(0.0)
            }
            "cycle" -> {
                val name = args.getOrNull(1) ?: return ERROR_COMMAND
                // Only flag properties cycle here, whereas mpv also cycles choice and numeric
                // properties.
                val value = props[name] as? Boolean ?: return ERROR_COMMAND
                props[name] = !value
            }
            "sub-add" -> return addSubtitle(args)
            "sub-remove", "sub-reload" -> {
                val id = args.getOrNull(1)?.toIntOrNull() ?: selected["sub"]
                val track = tracks.firstOrNull { it.type == "sub" && it.id == id } ?: return ERROR_COMMAND
                if (args[0] == "sub-remove") {
                    tracks.remove(track)
                    if (selected["sub"] == id) selected["sub"] = null
                }
            }
            else -> return ERROR_COMMAND
        }
        return 0
    }

    // sub-add <url> [<flags> [<title> [<lang>]]]; flags: select (the default), auto (added, not selected), cached.
    private fun addSubtitle(args: Array<out String>): Int {
        val file = args.getOrNull(1) ?: return ERROR_COMMAND
        if (path == null) return ERROR_COMMAND
        val flag = args.getOrElse(2) { "select" }
        if (flag == "cached") {
            tracks.firstOrNull { it.type == "sub" && it.file == file }?.let {
                selected["sub"] = it.id
                return 0
            }
        } else if (flag != "select" && flag != "auto") {
            return ERROR_COMMAND
        }
        val id = (tracks.filter { it.type == "sub" }.maxOfOrNull { it.id } ?: 0) + 1
        tracks += Track(id, "sub", file, args.getOrNull(3)?.ifEmpty { null }, args.getOrNull(4)?.ifEmpty { null })
        if (flag != "auto") selected["sub"] = id
        return 0
    }

    fun setPropertyString(name: String, value: String): Int {
        when (name) {
            "time-pos" -> return command("seek", value, "absolute")
            "sid" -> return select("sub", value)
            "aid" -> return select("audio", value)
            "path", "filename", "media-title", "idle-active" -> return ERROR_PROPERTY
        }
        if (name.startsWith("track-list")) return ERROR_PROPERTY
        // An unknown name is stored here as a new string property, whereas mpv refuses to set a
        // property it does not have.
        props[name] = when (props[name]) {
            is Boolean -> parseFlag(value) ?: return ERROR_PROPERTY
            is Double -> value.toDoubleOrNull()?.takeIf { ranges[name]?.contains(it) != false } ?: return ERROR_PROPERTY
            else -> value
        }
        return 0
    }

    // "no" and "auto" leave the type unselected (auto finds no default track here); an id selects that track if it exists.
    private fun select(type: String, value: String): Int {
        if (value == "no" || value == "auto") {
            selected[type] = null
            return 0
        }
        val id = value.toIntOrNull() ?: return ERROR_PROPERTY
        selected[type] = tracks.firstOrNull { it.type == type && it.id == id }?.id
        return 0
    }

    /** The property's value as mpv prints it (flags as yes/no); null when it is unavailable. */
    fun getPropertyString(name: String): String? {
        if (name.startsWith("track-list/")) return trackProperty(name.split('/'))
        // Doubles print as Kotlin's toString (time-pos 1.0, volume 100.0), whereas mpv prints six
        // decimals (1.000000, 100.000000).
        return when (name) {
            "path" -> path
            "filename", "media-title" -> path?.substringAfterLast('/')
            "time-pos" -> position?.toString()
            "idle-active" -> flag(path == null)
            "sid" -> selected["sub"]?.toString() ?: "no"
            "aid" -> selected["audio"]?.toString() ?: "no"
            else -> props[name]?.let { if (it is Boolean) flag(it) else it.toString() }
        }
    }

    private fun trackProperty(parts: List<String>): String? {
        if (parts.size == 2 && parts[1] == "count") return tracks.size.toString()
        val track = parts[1].toIntOrNull()?.let { tracks.getOrNull(it) } ?: return null
        return when (parts.getOrNull(2)) {
            "id" -> track.id.toString()
            "type" -> track.type
            "title" -> track.title
            "lang" -> track.lang
            "selected" -> flag(selected[track.type] == track.id)
            "external" -> flag(true)
            "external-filename" -> track.file
            else -> null
        }
    }

    fun getPropertyDouble(name: String): Double? = getPropertyString(name)?.toDoubleOrNull()

    fun getPropertyInt(name: String): Int? = getPropertyString(name)?.toIntOrNull()

    fun getPropertyBoolean(name: String): Boolean? = getPropertyString(name)?.let(::parseFlag)

    private fun flag(value: Boolean) = if (value) "yes" else "no"

    private fun parseFlag(value: String) = when (value) {
        "yes" -> true
        "no" -> false
        else -> null
    }

    companion object {
        const val ERROR_PROPERTY = -11
        const val ERROR_COMMAND = -12
    }
}
