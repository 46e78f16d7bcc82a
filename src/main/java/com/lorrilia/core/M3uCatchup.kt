package com.lorrilia.core

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/** Pure M3U catch-up URL derivation for the TV archive modes, with deterministic
 * placeholder expansion. */
object M3uCatchup {

    fun supports(url: String, mode: String?, source: String?): Boolean =
        template(url, mode, source) != null

    fun url(
        liveUrl: String,
        mode: String?,
        source: String?,
        startMs: Long,
        endMs: Long,
        nowMs: Long = System.currentTimeMillis(),
        zone: TimeZone = TimeZone.getDefault(),
    ): String? {
        // An empty or inverted window gives null before any template work.
        if (endMs <= startMs) return null
        val template = template(liveUrl, mode, source) ?: return null
        // Division truncates to whole seconds, e.g. 1_700_000_000_999 ms becomes 1_700_000_000.
        val start = startMs / 1000
        val end = endMs / 1000
        val nowSeconds = nowMs / 1000
        // The Y, m, d, H, M and S fields come from the start instant in `zone`, so the same window
        // gives different text in different zones.
        val calendar = Calendar.getInstance(zone).apply { timeInMillis = startMs }

        val expanded = placeholder.replace(template) { match ->
            val name = match.groupValues[1]
            // A missing or zero `:n` suffix gives scale 1, so division never hits zero; with
            // `{duration:60}` a 5400 s window yields 90. A duration is at least 1, an offset is 0
            // when now precedes start, and an unknown name is kept as written.
            val scale = match.groupValues[2].toLongOrNull()?.coerceAtLeast(1L) ?: 1L
            when (name) {
                "utc" -> start.toString()
                "start" -> start.toString()
                "now" -> nowSeconds.toString()
                "lutc" -> nowSeconds.toString()
                "timestamp" -> nowSeconds.toString()
                "end" -> end.toString()
                "utcend" -> end.toString()
                "duration" -> ((end - start) / scale).coerceAtLeast(1L).toString()
                "offset" -> ((nowSeconds - start).coerceAtLeast(0L) / scale).toString()
                "Y" -> calendar.get(Calendar.YEAR).toString().padStart(4, '0')
                "m" -> (calendar.get(Calendar.MONTH) + 1).toString().padStart(2, '0')
                "d" -> calendar.get(Calendar.DAY_OF_MONTH).toString().padStart(2, '0')
                "H" -> calendar.get(Calendar.HOUR_OF_DAY).toString().padStart(2, '0')
                "M" -> calendar.get(Calendar.MINUTE).toString().padStart(2, '0')
                "S" -> calendar.get(Calendar.SECOND).toString().padStart(2, '0')
                else -> match.value
            }
        }
        return expanded.takeIf { http.containsMatchIn(it) }
    }

    private fun template(liveUrl: String, mode: String?, source: String?): String? {
        // Anything after '|' is dropped.
        val live = liveUrl.substringBefore('|')
        val custom = source?.takeIf { it.isNotBlank() }
        // `clean` is the URL before '?', and `query` is the '?...' remainder or empty; derived
        // templates reattach `query`.
        val clean = live.substringBefore('?')
        val query = live.substring(clean.length)
        // A null mode counts as "default".
        val normalizedMode = mode?.lowercase(Locale.ROOT) ?: "default"
        val derived = when (normalizedMode) {
            "default" -> custom?.takeIf(http::containsMatchIn)
            "append" -> custom?.let { append(live, it) }
            "timeshift", "shift" -> customOrDefault(live, custom) { append(live, "?utc={utc}&lutc={lutc}") }
            "flussonic", "fs", "flussonic-hls", "flussonic-ts" -> custom.let { source ->
                when {
                    // With no custom source, the template comes from the live path, whose last
                    // segment is split off from the base.
                    source == null -> flussonic.matchEntire(clean)?.let { match ->
                        val base = match.groupValues[1]
                        val segment = match.groupValues[2]
                        // Timestamp-style .ts archives are used when the segment is "mpegts" or
                        // the mode is "flussonic-ts" or "fs".
                        val tsMode = segment.equals("mpegts", ignoreCase = true) ||
                            normalizedMode == "flussonic-ts" ||
                            normalizedMode == "fs"
                        if (tsMode) "$base/timeshift_abs-{start}.ts$query"
                        else {
                            // .../ch/video.m3u8 becomes .../ch/video-timeshift_rel-{offset}.m3u8;
                            // index.m3u8 or any other segment becomes timeshift_rel-{offset}.m3u8.
                            val name = if (segment.endsWith(".m3u8", true) && !segment.equals("index.m3u8", true)) {
                                segment.dropLast(5) + "-timeshift_rel-{offset}.m3u8"
                            } else "timeshift_rel-{offset}.m3u8"
                            "$base/$name$query"
                        }
                    }
                    // An absolute custom source replaces the URL, and a relative one is appended
                    // to the live URL.
                    http.containsMatchIn(source) -> source
                    else -> append(live, source)
                }
            }
            "xc" -> custom.let { source ->
                when {
                    source == null -> xtream.matchEntire(clean)?.let { match ->
                        val server = match.groupValues[1]
                        val user = match.groupValues[2]
                        val password = match.groupValues[3]
                        val stream = match.groupValues[4]
                        val extension = match.groupValues[5].ifEmpty { ".ts" }
                        "$server/timeshift/$user/$password/{duration:60}/{Y}-{m}-{d}:{H}-{M}/$stream$extension$query"
                    }
                    http.containsMatchIn(source) -> source
                    else -> append(live, source)
                }
            }
            else -> null
        }
        // Every mode's result must still be absolute.
        return derived?.takeIf(http::containsMatchIn)
    }

    private fun customOrDefault(live: String, custom: String?, default: () -> String): String? =
        when {
            custom == null -> default()
            http.containsMatchIn(custom) -> custom
            else -> append(live, custom)
        }

    private fun append(live: String, suffix: String): String =
        when {
            suffix.startsWith("?") && live.contains('?') -> "$live&${suffix.drop(1)}"
            suffix.startsWith("&") && !live.contains('?') -> "$live?${suffix.drop(1)}"
            else -> live + suffix
        }

    private val http = Regex("^https?://", RegexOption.IGNORE_CASE)
    private val flussonic = Regex("""^(https?://[^/]+/.+)/([^/]+)$""", RegexOption.IGNORE_CASE)
    private val xtream = Regex("""^(https?://[^/]+)/(?:live/)?([^/]+)/([^/]+)/([^/.]+)(\.m3u8?|\.ts)?$""", RegexOption.IGNORE_CASE)
    /**
     * Matches `{name}` or `${name}`, with letter-only names and an optional digit scale.
     */
    private val placeholder = Regex("""\$?\{([a-zA-Z]+)(?::(\d+))?\}""")
}
