/*
 * Gathers every item of a paged catalog. Page one comes from the caller or is loaded under a
 * semaphore permit, and its page data sets the page count. Later pages go through fetchPageItems,
 * and all items pass through parsePage into one list kept in page order.
 */
package com.lorrilia.core

import com.google.gson.JsonElement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Loads all catalog pages: the first page decides the page count (capped at 200),
 * the remaining pages are fetched in parallel batches of six.
 */
internal suspend fun CoroutineScope.fetchAllPages(
    initialResponse: JsonElement?,
    catalogSemaphore: Semaphore,
    client: StbMacClient,
    onPageError: (Throwable) -> Unit,
    playlist: IptvPlaylist,
    baseQuery: String,
    parsePage: (JsonElement) -> Any?,
): List<Any> {
    // A supplied initialResponse stands in for page one, so that page is not requested again; a
    // null from catalogPart ends with an empty list.
    val first = initialResponse ?: catalogSemaphore.withPermit {
        client.catalogPart(onPageError) { loadPage(client, playlist, baseQuery, 1) }
    } ?: return emptyList()

    val (items, total, perPage) = client.pageData(first)
    // Ceiling division: total 45 and perPage 20 give (45 + 19) / 20 = 3 pages, and a total of 0
    // gives 0, which is raised to 1.
    val totalPages = ((total.toLong() + perPage - 1L) / perPage)
        .coerceIn(1L, 200L).toInt()
    val out = ArrayList<Any>()
    items.mapNotNullTo(out) { parsePage(it) }

    // Batches run one after another: 14 pages give 2–7, 8–13 and 14, and with one page the range
    // 2..1 is empty.
    for (batch in (2..totalPages).chunked(6)) {
        val jobs = batch.map { page ->
            async(Dispatchers.IO) {
                fetchPageItems(catalogSemaphore, client, onPageError, page, parsePage, playlist, baseQuery)
            }
        }
        // awaitAll returns results in job order, so items stay in page order.
        jobs.awaitAll().forEach { out.addAll(it) }
    }
    return out
}

private fun loadPage(
    client: StbMacClient,
    playlist: IptvPlaylist,
    baseQuery: String,
    page: Int
): JsonElement {
    val response = client.call(playlist, "$baseQuery&p=$page")
    if (response == null || !(response.isJsonArray || response.isJsonObject)) {
        throw StbMacClient.InvalidPortalResponse(AppText.get("err_stb_no_page"))
    }
    return response
}
