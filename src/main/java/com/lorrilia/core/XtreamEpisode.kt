/*
 * Plain holder for one episode record; every field is nullable and defaults to null, so absent
 * keys stay null.
 */
package com.lorrilia.core

data class XtreamEpisode(
    val id: String? = null, val episode_num: Int? = null, val title: String? = null, val container_extension: String? = null, val info: XtreamEpisodeInfo? = null,
    val custom_sid: String? = null, val added: String? = null, val season: Int? = null, val direct_source: String? = null
)
