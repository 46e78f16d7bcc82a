/*
 * Fetches all STB series categories, then loads every category concurrently into one flat list.
 */
package com.lorrilia.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

suspend fun CoroutineScope.fetchSeriesChannels(
    client: StbMacClient,
    playlist: IptvPlaylist,
    semaphore: Semaphore,
    seriesFailure: (Exception) -> Unit,
    session: StbMacClient.Session,
): List<IptvStream> {
    // A null category result becomes empty, so the function then returns an empty list.
    val cats = client.catalogPart(seriesFailure) { client.categories(playlist, "series", "get_categories") }.orEmpty()
    // Results keep category order, and every category fetch gets the same semaphore.
    return cats.map { (catId, catName) ->
        async { fetchSeriesCategory(catId, client, playlist, semaphore, seriesFailure, session, catName) }
    }.awaitAll().flatten()
}
