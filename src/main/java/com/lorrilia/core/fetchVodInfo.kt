/*
 * Fetches get_vod_info for a vod id and parses only its info object; a missing reply or info
 * object reaches parseInfo as null.
 */
package com.lorrilia.core

private suspend fun XtreamClient.fetchVodInfo(p: IptvPlaylist, vodId: String): XtreamClient.VodInfo? {
    val root = fetchJson(p, apiUrl(p, "get_vod_info", mapOf("vod_id" to vodId)))?.asJsonObject
    return parseInfo(root?.getAsJsonObject("info"))
}
