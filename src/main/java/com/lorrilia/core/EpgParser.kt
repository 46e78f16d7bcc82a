package com.lorrilia.core

import com.google.gson.JsonElement
import com.lorrilia.core.XtreamClient.Companion.decodeMaybeBase64
import com.lorrilia.core.XtreamClient.Companion.str

/** Xtream kısa/tam EPG yanıtlarını programlara çevirir. */
object EpgParser {
    fun parse(client: XtreamClient, el: JsonElement?): List<EpgProgram> = with(client) {
        // `epg_listings` is the array of programs; in some panels it's
        // serialized as an object keyed by row index.
        val listings = el?.takeIf { it.isJsonObject }?.asJsonObject?.get("epg_listings") ?: return@with emptyList()
        listings.asArrayOrValues().mapNotNull { o ->
            val start = o.str("start_timestamp")?.toLongOrNull()?.times(1000) ?: return@mapNotNull null
            val end = (o.str("stop_timestamp") ?: o.str("end_timestamp"))?.toLongOrNull()?.times(1000)
                ?: return@mapNotNull null
            // Titles and descriptions may arrive base64-encoded
            EpgProgram(
                title = decodeMaybeBase64(o.str("title")) ?: "",
                description = decodeMaybeBase64(o.str("description")),
                startMs = start,
                endMs = end,
            )
        }.filter { it.title.isNotBlank() }
            .distinctBy { it.startMs }
            .sortedBy { it.startMs }
    }
}
