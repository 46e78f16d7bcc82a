/*
 * Requests get_short_epg for one stream id, capped by limit 20, and parses the reply through
 * EpgParser.
 */
package com.lorrilia.core

private suspend fun XtreamClient.fetchShortEpg(p: IptvPlaylist, id: String): List<EpgProgram> {
    val j = fetchJson(p, apiUrl(p, "get_short_epg", mapOf("stream_id" to id, "limit" to "20")))
    return EpgParser.parse(this, j)
}
