/*
 * Optional episode details; rating is typed Any, so its form is unchecked.
 */
package com.lorrilia.core

data class XtreamEpisodeInfo(val plot: String? = null, val duration: String? = null, val movie_image: String? = null, val bitrate: Int? = null, val rating: Any? = null)
