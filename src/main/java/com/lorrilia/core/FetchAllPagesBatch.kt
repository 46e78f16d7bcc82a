/*
 * Loads and parses one catalog page. fetchPageItems holds a semaphore permit while catalogPart
 * runs mapPage, and a null result becomes an empty list.
 */
package com.lorrilia.core

import com.google.gson.JsonElement
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

private fun mapPage(
    client: StbMacClient,
    playlist: IptvPlaylist,
    baseQuery: String,
    page: Int,
    parsePage: (JsonElement) -> Any?
): List<Any> {
    val response = client.call(playlist, "$baseQuery&p=$page")
    // A null response, or one that is neither a JSON array nor an object, throws instead of being
    // parsed.
    if (response == null || !(response.isJsonArray || response.isJsonObject)) {
        throw StbMacClient.InvalidPortalResponse(AppText.get("err_stb_no_page"))
    }
    val pd = client.pageData(response)
    val out = ArrayList<Any>()
    // The first element of the page data holds the page's items, and null results of parsePage are
    // dropped.
    pd.first.mapNotNullTo(out) { parsePage(it) }
    return out
}

internal suspend fun fetchPageItems(
    catalogSemaphore: Semaphore,
    client: StbMacClient,
    onPageError: (Throwable) -> Unit,
    page: Int,
    parsePage: (JsonElement) -> Any?,
    playlist: IptvPlaylist,
    baseQuery: String
): List<Any> =
    catalogSemaphore.withPermit {
        client.catalogPart(onPageError) {
            mapPage(client, playlist, baseQuery, page, parsePage)
        }
    } ?: emptyList()
