/*
 * Gathers live categories and the live channel list, trying the all-channels action, then the
 * ordered list for all genres, then the ordered list per genre. It returns the category map paired
 * with the channel objects.
 */
package com.lorrilia.core

import com.google.gson.JsonObject
import java.net.URLEncoder
import kotlinx.coroutines.sync.Semaphore

internal suspend fun StbMacClient.getChannelsLive(
    playlist: IptvPlaylist,
    semaphore: Semaphore,
    liveFailure: (Exception) -> Unit,
    onFailure: (IptvContentType, Exception) -> Unit,
    liveStage: String,
): Pair<Map<String, String>, List<JsonObject>> {

    // These handlers ignore errors, so failures of the category lookup, the first page and the
    // combined ordered list stay silent.
    val liveCategoriesFailure: (Exception) -> Unit = { }
    val liveFirstPageFailure: (Exception) -> Unit = { }
    val liveOrderedFailure: (Exception) -> Unit = { }
    val liveCategories = catalogPart(liveCategoriesFailure) { categories(playlist, "itv", "get_genres") }.orEmpty()
    val allChannelsAction = "type=itv&action=get_all_channels"
    val firstLivePage = catalogPart(liveFirstPageFailure) { call(playlist, allChannelsAction) }
    // If the first all-channels page has no data, the ordered-list path is used instead.
    val firstLivePageHasContent = pageData(firstLivePage).first.isNotEmpty()
    val liveChannels = if (!firstLivePageHasContent) {
        val orderedAllAction = "type=itv&action=get_ordered_list&genre=0"
        val orderedAllChannels = fetchAllPages(
            playlist,
            orderedAllAction,
            semaphore,
            if (liveCategories.isEmpty()) liveFailure else liveOrderedFailure,
        ) { it }
        if (orderedAllChannels.isNotEmpty()) {
            orderedAllChannels
        } else {
            // Fall back to fetching the ordered list genre by genre
            buildList {
                for (id in liveCategories.keys) {
                    addAll(
                        fetchAllPages(
                            playlist,
                            "type=itv&action=get_ordered_list&genre=${URLEncoder.encode(id, "UTF-8")}",
                            semaphore,
                            liveFailure,
                        ) { it },
                    )
                }
            }
        }
    } else {
        fetchAllPages(
            playlist,
            allChannelsAction,
            semaphore,
            liveFailure,
            firstLivePage,
        ) { it }
    }
    // An empty channel list is reported as a stage failure under liveStage, but the empty list is
    // still returned.
    if (liveChannels.isEmpty()) onFailure(IptvContentType.LIVE, StbMacClient.StageFailure(liveStage, AppText.get("err_stb_no_live")))
    return liveCategories to liveChannels
}
