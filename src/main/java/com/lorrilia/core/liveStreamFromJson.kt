/*
 * Maps one live-stream JSON object to an IptvStream whose playback URL is a live path built from
 * the playlist credentials and the file name.
 */
package com.lorrilia.core

import com.google.gson.JsonObject

internal fun XtreamClient.liveStreamFromJson(obj: JsonObject, p: IptvPlaylist, ext: String): IptvStream? {
    // Objects lacking stream_id are dropped by returning null.
    val sid = XtreamClient.str(obj, "stream_id") ?: return null
    // For example, stream_id 42 with ext ts gives id x_live_42 and file 42.ts. Catchup days come
    // from tv_archive_duration only when tv_archive is "1", else 0.
    return IptvStream(
        streamId = "x_live_$sid",
        name = XtreamClient.str(obj, "name") ?: AppText.get("xt_live_stream"),
        logoUrl = XtreamClient.str(obj, "stream_icon"),
        streamUrl = pathUrl(p, "live", playlistUser(p), playlistPass(p), "$sid.$ext"),
        categoryId = XtreamClient.str(obj, "category_id") ?: "0",
        type = IptvContentType.LIVE,
        epgChannelId = XtreamClient.str(obj, "epg_channel_id"),
        channelNumber = XtreamClient.int(obj, "num"),
        catchupDays = if (XtreamClient.str(obj, "tv_archive") == "1")
            XtreamClient.int(obj, "tv_archive_duration") ?: 0 else 0,
    )
}
