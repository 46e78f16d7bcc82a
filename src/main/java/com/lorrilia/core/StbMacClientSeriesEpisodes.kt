package com.lorrilia.core

import java.net.URLEncoder

/**
 * إحضار قائمة حلقات مسلسل.
 *
 * صيغتان للمرجع:
 *  - `vod:<id>:<cmd مُرمَّز>:<أرقام الحلقات مفصولة بفواصل>` → تُبنى الحلقات مباشرة كموسم واحد،
 *    وإن تعذّر فك الـ cmd تُعاد قائمة فارغة.
 *  - غير ذلك يُعامَل كمعرّف مسلسل وتُجلب مواسمه عبر `get_ordered_list`.
 */
suspend fun StbMacClient.loadSeriesEpisodes(
    ref: String, playlist: IptvPlaylist
): List<EpisodeItem> {
    if (ref.startsWith("vod:")) {
        val parts = ref.split(':')
        val vodId = parts[1]
        // A missing third part also throws inside runCatching, so both a short ref and an
        // undecodable cmd yield an empty list.
        val originalCmd = runCatching { StbMacClient.decodeCmd(parts[2]) }.getOrNull() ?: return emptyList()
        // Non-numeric entries are dropped, and a ref without a fourth part gives no episodes.
        val episodeNums = parts.getOrNull(3)
            ?.split(',')?.mapNotNull { it.toIntOrNull() }
            ?: emptyList()
        // كل رقم حلقة يُمرَّر مع الـ cmd نفسه لبناء رابط البث.
        return episodeNums.map { ep ->
            EpisodeItem(
                id = "stb_ep_${vodId}_$ep",
                name = "S01E%02d".format(ep),
                subUrl = StbMacClient.buildStreamUrl(playlist.id, "vod", originalCmd, ep),
            )
        }
    }
    // المواسم من get_ordered_list؛ الموسم بلا قائمة حلقات يُعرض كحلقة واحدة.
    val mid = URLEncoder.encode(ref, "UTF-8")
    val js = call(playlist, "type=series&action=get_ordered_list&movie_id=$mid&season_id=0&episode_id=0&p=1")
    // Only page 1 is requested, so seasons on later pages are not listed.
    val arr = pageData(js).first
    val episodes = mutableListOf<EpisodeItem>()
    arr.forEachIndexed { index, s ->
        val seasonCmd = XtreamClient.str(s, "cmd") ?: return@forEachIndexed
        // Falls back to the first digits in the name ("Season 3" gives 3), then to the 1-based
        // position; skipped entries still count toward that position.
        val seasonNum = XtreamClient.int(s, "season_number")
            ?: Regex("\\d+").find(XtreamClient.str(s, "name") ?: "")?.value?.toIntOrNull()
            ?: (index + 1)
        val seriesEp: List<Int> = s.get("series")?.takeIf { it.isJsonArray }
            ?.asJsonArray
            ?.mapNotNull { m -> if (m.isJsonPrimitive) m.asString.toIntOrNull() else null }
            ?: emptyList()
        if (seriesEp.isEmpty()) {
            episodes += EpisodeItem(
                id = "stb_ep_${ref}_${seasonNum}",
                name = "S%02dE01".format(seasonNum),
                subUrl = StbMacClient.buildStreamUrl(playlist.id, "vod", seasonCmd),
            )
        } else {
            seriesEp.forEach { ep ->
                episodes += EpisodeItem(
                    id = "stb_ep_${ref}_${seasonNum}_$ep",
                    name = "S%02dE%02d".format(seasonNum, ep),
                    subUrl = StbMacClient.buildStreamUrl(playlist.id, "vod", seasonCmd, ep),
                )
            }
        }
    }
    return episodes
}
