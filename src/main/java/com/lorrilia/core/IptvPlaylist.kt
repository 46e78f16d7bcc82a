/*
 * Holds one IPTV playlist's connection details, import switches, EPG settings and per-playlist
 * category and channel preferences in a single data class.
 */
package com.lorrilia.core

/**
 * Every property except isActive is read-only, so other changes need copy(); copy() keeps the
 * existing lastUpdated unless a new one is passed, while a fresh constructor call stamps the
 * current time.
 */
data class IptvPlaylist(
    val id: String,
    val name: String,
    val type: PlaylistType,
    val url: String,
    val username: String? = null,
    val password: String? = null,
    val mac: String? = null,
    var isActive: Boolean = false,
    val lastUpdated: Long = System.currentTimeMillis(),
    val importLive: Boolean = true,
    val importMovies: Boolean = true,
    val importSeries: Boolean = true,
    val epgUrl: String? = null,
    val userAgent: String? = null, // Custom user agent for this playlist
    val epgShiftHours: Int = 0, // Offset in hours for EPG shift
    val hiddenCategories: List<String>? = null,
    val categoryOrder: List<String>? = null,
    val hiddenChannels: List<String>? = null,
    val lockedCategories: List<String>? = null,
    val lockedChannels: List<String>? = null,
    val proxy: ProxyConfig? = null,
    val prefixAuto: Boolean = false,
    val prefixRegex: String? = null // Regex for a name prefix
)
