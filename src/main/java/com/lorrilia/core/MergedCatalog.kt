package com.lorrilia.core

/**
 * Pure view-layer math for browsing several playlists as one.
 */
object MergedCatalog {

    /**
     * Separator between the source label and a category in [categoryTitle].
     */
    const val SEPARATOR: String = " · "

    /**
     * With no explicit pick the whole library takes part; the result must
     * hold at least two sources to mean anything.
     */
    fun selection(
        all: List<IptvPlaylist>,
        enabled: Boolean,
        ids: Set<String>?,
    ): List<IptvPlaylist>? {
        if (!enabled) return null
        // A null ids means the whole library. Given ids keep library order, and ids not in the
        // library are dropped.
        val chosen = ids?.let { wanted -> all.filter { it.id in wanted } } ?: all
        // Fewer than two chosen sources gives null, same as disabled.
        return if (chosen.size >= 2) chosen else null
    }

    /**
     * `id -> label`. First occurrence keeps the plain name; later
     * collisions get a numeric counter.
     */
    fun labels(lists: List<IptvPlaylist>, nameOf: (IptvPlaylist) -> String = IptvPlaylist::displayName): Map<String, String> {
        val used = HashMap<String, Int>()
        val out = LinkedHashMap<String, String>()
        for (list in lists) {
            // A blank name falls back to the playlist id.
            val base = nameOf(list).trim().ifEmpty { list.id }
            val seen = (used[base] ?: 0) + 1
            used[base] = seen
            // Names "News", "News", "News" become "News", "News (2)" and "News (3)" in list order.
            out[list.id] = if (seen == 1) base else "$base ($seen)"
        }
        return out
    }

    fun categoryTitle(label: String, category: String): String = "$label$SEPARATOR$category"
}
