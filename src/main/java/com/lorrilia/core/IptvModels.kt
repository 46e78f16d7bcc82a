/*
 * Helpers for IPTV data: an EPG time shift in milliseconds, a readable playlist name, and provider
 * timestamps converted to milliseconds.
 */
package com.lorrilia.core

/**
 * Hours are clamped to ±12 and minutes to ±720, so 2 h 30 min gives 7,200,000 + 1,800,000 =
 * 9,000,000 ms.
 */
fun epgShiftMillis(hours: Int, extraMinutes: Int): Long =
    hours.coerceIn(-12, 12) * 3_600_000L + extraMinutes.coerceIn(-720, 720) * 60_000L

fun IptvPlaylist.displayName(): String {
    val raw = name.trim()
    if (raw.isNotBlank() && !raw.contains("://")) return raw
    val endpoint = raw.ifBlank { url }
    val host = endpoint
        .substringAfter("://")
        .substringBefore('/')
        .substringBefore('?')
        .substringAfter('@')
    val sourceType = when (type) {
        PlaylistType.M3U -> "M3U"
        PlaylistType.XTREAM -> "Xtream"
        PlaylistType.MAC -> "MAC Portal"
        PlaylistType.JSON -> "JSON"
    }
    return when {
        host.isNotBlank() && !endpoint.startsWith("content://") && !endpoint.startsWith("file://") ->
            "$host · $sourceType"
        else -> "Yerel liste · $sourceType"
    }
}

/** Provider timestamp in milliseconds; values below 1e11 are taken as seconds. */
fun providerAddedAtMs(value: String?): Long? {
    val raw = value?.trim()?.toLongOrNull() ?: return null
    if (raw <= 0L) return null
    return if (raw < 100_000_000_000L) raw * 1000L else raw
}
