package com.lorrilia.core.example

import com.lorrilia.core.IptvContentType
import com.lorrilia.core.IptvPlaylist
import com.lorrilia.core.PlaylistType
import com.lorrilia.core.Repository
import com.lorrilia.core.nowNext
import kotlinx.coroutines.runBlocking

/**
 * Loads one list and prints its categories with their channel counts, then now/next of the first
 * live channel when the list names a guide. Args: TYPE ADDRESS [USER PASSWORD | MAC]
 */
fun main(args: Array<String>) = runBlocking {
    val type = PlaylistType.valueOf(args[0].uppercase())
    val playlist = IptvPlaylist("example", "Example", type, args[1],
        username = args.getOrNull(2).takeIf { type == PlaylistType.XTREAM },
        password = args.getOrNull(3), mac = args.getOrNull(2).takeIf { type == PlaylistType.MAC })
    val repo = Repository()
    val catalog = repo.load(playlist)
    for (c in catalog.categories) {
        println("${c.type} ${c.name}: ${catalog.streams.count { it.categoryId == c.id && it.type == c.type }}")
    }
    val first = catalog.streams.firstOrNull { it.type == IptvContentType.LIVE }
    if (first == null || catalog.epgUrls.isEmpty()) return@runBlocking
    val (now, next) = repo.loadEpg(catalog.epgUrls).forChannel(first.epgChannelId, first.name)
        .nowNext(System.currentTimeMillis(), 0)
    println("${first.name}: now ${now?.title ?: "-"}, next ${next?.title ?: "-"}")
}
