/*
 * Provides the shared test fixtures. mockServer wraps MockWebServer with a lambda dispatcher;
 * xtreamPanel and stbPortal build fake panel and portal APIs on top of it. macPlaylist points a
 * MAC playlist at a portal, and catalogOf writes an M3U file and loads it through a new
 * Repository.
 */
package com.lorrilia.core

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** A MockWebServer answered by [handle]. */
fun mockServer(handle: (RecordedRequest) -> MockResponse): MockWebServer = MockWebServer().apply {
    // Every request goes to handle, so each reply depends only on the request itself.
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = handle(request)
    }
    // The server is started before it is returned, so callers can use url() right away.
    start()
}

fun ok(body: String) = MockResponse().setBody(body)

/** An Xtream panel for user u / password p: one live, one movie and one series category. */
fun xtreamPanel(): MockWebServer = mockServer { r ->
    val u = r.requestUrl!!
    // Any path other than the API answers "stream-bytes", so stream addresses can be fetched.
    if (u.encodedPath != "/player_api.php") return@mockServer ok("stream-bytes")
    // Only the password is checked; any username is accepted.
    if (u.queryParameter("password") != "p") return@mockServer MockResponse().setResponseCode(401)
    // With no action the panel returns account and server info; unknown actions get "[]".
    ok(when (u.queryParameter("action")) {
        null -> """{"user_info":{"auth":1,"status":"Active","exp_date":"4102444800","max_connections":"2",
            "allowed_output_formats":["m3u8","ts"]},"server_info":{"timezone":"Europe/Istanbul"}}"""
        "get_live_categories" -> """[{"category_id":"1","category_name":"News"}]"""
        "get_live_streams" -> """[{"stream_id":11,"name":"News One","category_id":"1","epg_channel_id":"n1",
            "tv_archive":1,"tv_archive_duration":3}]"""
        "get_vod_categories" -> """[{"category_id":"2","category_name":"Films"}]"""
        "get_vod_streams" -> """[{"stream_id":21,"name":"Film (1999)","category_id":"2","container_extension":"mkv"}]"""
        "get_series_categories" -> """[{"category_id":"3","category_name":"Shows"}]"""
        "get_series" -> """[{"series_id":31,"name":"Show","category_id":"3"}]"""
        "get_series_info" -> if (u.queryParameter("series_id") == "32") """{"info":[],"episodes":[{"id":"503","episode_num":2}]}""" else """{"info":{"plot":"A show"},"episodes":{"2":[{"id":"502","episode_num":1,"title":"Show S02E01 - Back"}],
            "1":[{"id":"501","episode_num":1,"container_extension":"mkv"}]}}"""
        "get_vod_info" -> """{"info":{"plot":"A film","genre":"Action / Drama","releasedate":"1999-05-01"}}"""
        "get_simple_data_table" -> """{"epg_listings":[]}"""
        "get_short_epg" -> """{"epg_listings":[{"title":"TmV3cw==","start_timestamp":"1700000000","stop_timestamp":"1700003600"}]}"""
        else -> "[]"
    })
}

/**
 * A Stalker portal at /c/ that knows MAC 00:1A:79:00:00:01: three live channels over two pages,
 * one movie and one VOD series, one series with a season; [broken] actions answer without `js`.
 */
fun stbPortal(token: String? = "T1", broken: Set<String> = emptySet()): MockWebServer = mockServer { r ->
    val u = r.requestUrl!!
    // Returns null for an absent parameter.
    val q = { k: String -> u.queryParameter(k) }
    // Forms keys such as "itv:get_all_channels"; a missing part prints as "null".
    val action = "${q("type")}:${q("action")}"
    // Broken actions are checked before the handshake and authorization, so they answer "{}" in
    // every case.
    if (action in broken) return@mockServer ok("{}")
    // Only the handshake is answered without authorization.
    if (action == "stb:handshake") return@mockServer ok(if (token == null) """{"js":{}}""" else """{"js":{"token":"$token"}}""")
    // Every other call needs "Bearer <token>". With token null the expected value is "Bearer
    // null", which the client never gets.
    if (r.getHeader("Authorization") != "Bearer $token") return@mockServer ok("Authorization failed.")
    // p defaults to 1. With three channels and per = 2, p=1 yields N1 and N2 and p=2 yields S1;
    // total_items and max_page_items tell the client how many pages there are.
    val page = { items: List<String>, per: Int ->
        val p = (q("p") ?: "1").toInt()
        """{"js":{"total_items":${items.size},"max_page_items":$per,"data":[${items.drop((p - 1) * per).take(per).joinToString(",")}]}}"""
    }
    when (action) {
        "stb:get_profile" -> ok(if (r.getHeader("Cookie")!!.contains("mac=00%3A1A%3A79%3A00%3A00%3A01")) """{"js":{"id":"5","status":0}}"""
            else """{"js":{"status":1}}""")
        "itv:get_genres" -> ok("""{"js":[{"id":"1","title":"News"},{"id":"2","title":"Sport"}]}""")
        "itv:get_all_channels" -> ok(page(listOf(
            """{"id":"1","name":"N1","cmd":"ffrt http://l/1","tv_genre_id":"1","logo":"/logos/1.png","number":"101"}""",
            """{"id":"2","name":"N2","cmd":"ffrt http://l/2","tv_genre_id":"1"}""",
            """{"id":"3","name":"S1","cmd":"ffrt http://l/3","tv_genre_id":"2","tv_archive":"1","tv_archive_duration":"2"}"""), 2))
        "vod:get_categories" -> ok("""{"js":[{"id":"10","title":"Films"}]}""")
        "vod:get_ordered_list" -> ok(page(listOf("""{"id":"100","name":"Movie A","cmd":"/media/100.mpg","series":[]}""",
            """{"id":"101","name":"Mini","cmd":"/media/101.mpg","series":[1,2]}"""), 10))
        "series:get_categories" -> ok("""{"js":[{"id":"20","title":"Shows"}]}""")
        "series:get_ordered_list" -> ok(page(if (q("movie_id") == null) listOf("""{"id":"200","name":"Show A"}""")
            else listOf("""{"id":"200:2","name":"Season 2","cmd":"/media/s2.mpg","series":[1,2,3]}"""), 10))
        "itv:create_link", "vod:create_link" -> ok("""{"js":{"cmd":"ffmpeg http://cdn/play?c=${java.net.URLEncoder.encode(q("cmd"), "UTF-8")}&s=${q("series")}"}}""")
        "itv:get_short_epg" -> ok("""{"js":[{"name":"Late","descr":"d","start_timestamp":"1700003600","stop_timestamp":"1700007200"},
            {"name":"Early","start_timestamp":"1700000000","stop_timestamp":"1700003600"}]}""")
        else -> ok("""{"js":[]}""")
    }
}

/**
 * The default MAC is the one that get_profile accepts.
 */
fun macPlaylist(server: MockWebServer, mac: String = "00:1A:79:00:00:01") =
    IptvPlaylist("m1", "Portal", PlaylistType.MAC, server.url("/c/").toString(), mac = mac)

/** A catalog loaded through the repository from an M3U file of [entries] "group|name[|url]" lines. */
fun catalogOf(dir: java.io.File, id: String, name: String, vararg entries: String): Catalog {
    val f = java.io.File(dir, "$id.m3u")
    f.writeText("#EXTM3U\n" + entries.joinToString("\n") { e ->
        val (g, n) = e.split('|')
        "#EXTINF:-1 group-title=\"$g\",$n\n" + (e.split('|').getOrNull(2) ?: "http://h/live/$id/${n.replace(' ', '_')}.ts")
    })
    // Loads through a new Repository using the file's absolute path as the M3U address.
    return kotlinx.coroutines.runBlocking { Repository().load(IptvPlaylist(id, name, PlaylistType.M3U, f.absolutePath)) }
}
