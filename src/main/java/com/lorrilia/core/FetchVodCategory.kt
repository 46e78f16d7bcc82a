/*
 * Pages through one STB VOD category, with genre=* in the query, and hands each JSON item to
 * mapVodItem.
 */
package com.lorrilia.core

import java.net.URLEncoder
import kotlinx.coroutines.sync.Semaphore

/**
 * catName, not catId, is passed on as the category.
 */
suspend fun fetchVodCategory(
    catId: String,
    client: StbMacClient,
    playlist: IptvPlaylist,
    semaphore: Semaphore,
    vodFailure: (Exception) -> Unit,
    session: StbMacClient.Session,
    catName: String,
) = client.fetchAllPages(playlist,
    "type=vod&action=get_ordered_list&category=${URLEncoder.encode(catId, "UTF-8")}&sortby=added&genre=*", semaphore, vodFailure
) { json -> client.mapVodItem(playlist, session, json, catName) }
