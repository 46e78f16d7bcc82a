package com.lorrilia.core

/** Yayın dönüşü: destek, arşiv penceresi ve oynatma adresi. catchupDays
 *  yoksa varsayılan 7 gün. */
object Catchup {
    fun supports(playlist: IptvPlaylist?, s: IptvStream): Boolean {
        if (s.type != IptvContentType.LIVE) return false
        // A positive catchupDays alone means support; otherwise the M3U catch-up attributes
        // decide.
        if (s.catchupDays > 0) return true
        return M3uCatchup.supports(s.streamUrl, s.catchupMode, s.catchupSource)
    }

    /** Programın o kanaldan oynatılabilir arşiv hâli: geçmişte olacak ve
     *  pencerenin içinde düşecek. */
    fun available(s: IptvStream, p: EpgProgram, nowMs: Long): Boolean {
        val catchUpDays = if (s.catchupDays > 0) s.catchupDays else 7
        // Only the start time is checked. With the default 7 days, the window reaches 604,800,000
        // ms back, and a program still airing counts.
        return p.startMs <= nowMs && p.startMs >= nowMs - catchUpDays * 86_400_000L
    }

    fun url(repo: Repository, playlist: IptvPlaylist?, s: IptvStream, p: EpgProgram): String? =
        if (playlist != null && playlist.type == PlaylistType.XTREAM &&
            s.streamId.startsWith("x_live_")) {
            // Duration is in whole minutes, rounded down with a minimum of 1; a 90-second program
            // gives 1.
            val min = ((p.endMs - p.startMs) / 60000).toInt().coerceAtLeast(1)
            repo.xtreamFor(playlist).buildCatchupUrl(playlist, s.streamId.removePrefix("x_live_"), p.startMs, min)
        } else {
            M3uCatchup.url(s.streamUrl, s.catchupMode, s.catchupSource, p.startMs, p.endMs)
        }
}
