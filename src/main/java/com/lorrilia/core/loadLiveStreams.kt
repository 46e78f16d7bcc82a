/*
 * Loads the live catalog, using m3u8 when preferHls is set and ts otherwise, and maps each object
 * through liveStreamFromJson.
 */
package com.lorrilia.core

private suspend fun XtreamClient.loadLiveStreams(preferHls: Boolean, p: IptvPlaylist): List<IptvStream> {
    val ext = if (preferHls) "m3u8" else "ts"
    return fetchCatalog(p, apiUrl(p, "get_live_streams")) { obj -> liveStreamFromJson(obj, p, ext) }
}
