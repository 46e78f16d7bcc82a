/*
 * Fetches all STB VOD categories, then loads every category concurrently into one flat list.
 */
package com.lorrilia.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

suspend fun CoroutineScope.fetchVodChannels(
    client: StbMacClient,
    playlist: IptvPlaylist,
    semaphore: Semaphore,
    vodFailure: (Exception) -> Unit,
    session: StbMacClient.Session,
): List<IptvStream> {
    // If catalogPart yields null, cats is empty and no category fetch starts.
    val cats = client.catalogPart(vodFailure) { client.categories(playlist, "vod", "get_categories") }.orEmpty()
    // awaitAll returns the lists in category order before flattening; all fetches get the same
    // semaphore.
    return cats.map { (catId, catName) ->
        async { fetchVodCategory(catId, client, playlist, semaphore, vodFailure, session, catName) }
    }.awaitAll().flatten()
}
