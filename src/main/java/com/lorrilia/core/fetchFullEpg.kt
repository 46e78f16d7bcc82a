/*
 * Requests get_simple_data_table for one stream id and parses the JSON reply through EpgParser.
 */
package com.lorrilia.core

private suspend fun XtreamClient.fetchFullEpg(p: IptvPlaylist, id: String): List<EpgProgram> {
    val j = fetchJson(p, apiUrl(p, "get_simple_data_table", mapOf("stream_id" to id)))
    return EpgParser.parse(this, j)
}
