/*
 * Pages through one STB series category and maps each JSON item to a series IptvStream.
 */
package com.lorrilia.core

import java.net.URLEncoder
import kotlinx.coroutines.sync.Semaphore

/**
 * catId is URL-encoded into the query, while catName becomes each stream's categoryId; an item
 * with no id makes the mapper return null.
 */
suspend fun fetchSeriesCategory(
    catId: String,
    client: StbMacClient,
    playlist: IptvPlaylist,
    semaphore: Semaphore,
    seriesFailure: (Exception) -> Unit,
    session: StbMacClient.Session,
    catName: String,
) = client.fetchAllPages(playlist,
    "type=series&action=get_ordered_list&category=${URLEncoder.encode(catId, "UTF-8")}&sortby=added", semaphore, seriesFailure
) { json ->
    val id = XtreamClient.str(json, "id") ?: return@fetchAllPages null
    // Ids become stb_ser_<id>; year keeps four characters, so 2019-05-01 gives 2019;
    // screenshot_uri is tried before logo.
    IptvStream(streamId = "stb_ser_$id", name = XtreamClient.str(json, "name") ?: AppText.get("x_series"),
        logoUrl = client.resolveLogo(session, XtreamClient.str(json, "screenshot_uri") ?: XtreamClient.str(json, "logo")),
        streamUrl = "stb-series://${playlist.id}/$id", categoryId = catName, type = IptvContentType.SERIES,
        plot = XtreamClient.str(json, "description"), year = XtreamClient.str(json, "year")?.take(4),
        // "0" and "N/A" mean no rating
        rating = XtreamClient.str(json, "rating_imdb")?.takeIf { it != "0" && it != "N/A" },
        cast = XtreamClient.str(json, "actors"), director = XtreamClient.str(json, "director"),
        genre = XtreamClient.str(json, "genres_str"), addedAtMs = providerAddedAtMs(XtreamClient.str(json, "added")))
}
