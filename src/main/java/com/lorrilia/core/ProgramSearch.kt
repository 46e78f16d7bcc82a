package com.lorrilia.core

/**
 * Program search over the channels' guides: free-text search and the keyword radar.
 *
 * The caller supplies the channels and a way to reach each one's programmes
 * ([programsOf] is a `(Item) -> List<EpgProgram>`).
 */
object ProgramSearch {
    /** Result caps for search and radar. */
    const val SEARCH_LIMIT = 100
    const val RADAR_LIMIT = 60

    /** How far ahead a search looks: three days. */
    const val WINDOW_MS = 3 * 86_400_000L

    /** Split a radar query into its keywords — commas, newlines or `;` all separate, and anything
     *  shorter than two characters is dropped. */
    fun keywords(text: String): List<String> =
        text.split(',', '\n', '\r', ';').map { it.trim().lowercase() }
            .filter { it.length >= 2 }.distinct()

    /**
     * Programmes whose title contains [query], from two days back to [WINDOW_MS] ahead, soonest first.
     * Programmes that have already ended are kept only when they are [ProgramHit.archived], i.e.
     * [Catchup.available] offers them.
     */
    fun search(
        query: String,
        nowMs: Long,
        channels: List<Item>,
        programsOf: (Item) -> List<EpgProgram>,
    ): List<ProgramHit> {
        val q = query.trim().lowercase()
        if (q.length < 2) return emptyList()
        val horizon = nowMs + WINDOW_MS
        // Two days back, so programmes that ended within 48 hours are still scanned.
        val floor = nowMs - 2 * 86_400_000L
        val hits = buildList {
            for (c in channels) {
                for (p in programsOf(c)) {
                    if (p.endMs < floor || p.startMs > horizon) continue
                    if (p.title.lowercase().contains(q)) {
                        add(ProgramHit(c, p, Catchup.available(c.stream, p, nowMs) && p.endMs < nowMs))
                    }
                    // Collects up to four times SEARCH_LIMIT (400) before filtering; break leaves
                    // only this channel's loop, so each later channel can still add one hit.
                    if (size >= SEARCH_LIMIT * 4) break
                }
            }
        }
        // Airing and upcoming programmes always stay; ended ones only when archived.
        return hits.filter { it.program.endMs >= nowMs || it.archived }
            .sortedBy { it.program.startMs }
            .take(SEARCH_LIMIT)
    }

    /**
     * My Radar: programmes starting now or later whose title contains any of [keywords], soonest
     * first. An empty list of keywords yields nothing.
     */
    fun radar(
        keywords: List<String>,
        nowMs: Long,
        channels: List<Item>,
        programsOf: (Item) -> List<EpgProgram>,
    ): List<ProgramHit> {
        if (keywords.isEmpty()) return emptyList()
        val hits = buildList {
            for (c in channels) {
                for (p in programsOf(c)) {
                    if (p.startMs < nowMs) continue  // already started, not upcoming
                    val t = p.title.lowercase()
                    // Keywords are matched as substrings of the lowercased title, so they must
                    // already be lowercase, as keywords() returns them.
                    if (keywords.any { it in t }) add(ProgramHit(c, p, archived = false))
                }
            }
        }
        return hits.sortedBy { it.program.startMs }.take(RADAR_LIMIT)
    }
}
