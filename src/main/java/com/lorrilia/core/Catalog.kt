/*
 * Groups a playlist with its categories, streams and guide URLs.
 */
package com.lorrilia.core

class Catalog(
    val playlist: IptvPlaylist,
    val categories: List<IptvCategory>,
    val streams: List<IptvStream>,
    val epgUrls: List<String>,
)
