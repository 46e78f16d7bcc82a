/*
 * Fixes the parsing and URL rules the loaders build on, each checked on literal input. The only
 * shared state is the fixed programme window s..e. Catch-up cases turn a channel URL and that
 * window into an archive address for each mode. M3U cases cover #EXTINF splitting, header suffixes
 * on URLs, type guessing and whole-list parsing. JSON cases cover the nesting cap and refused
 * shapes, and the Xtream and STB cases cover error answers and address encoding. Expected error
 * messages are read from AppText, so they follow the current texts.
 */
package com.lorrilia.core

import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The rules the jobs rest on: catch-up modes, M3U parsing, JSON caps, Xtream answers. */
class RulesTest {
    /**
     * A fixed one-hour programme: s is in epoch milliseconds and e is 3,600,000 ms later. cu sets
     * now to 600,000 ms after s and the zone to UTC, so every placeholder is fixed.
     */
    private val s = 1_700_000_000_000L
    private val e = s + 3_600_000L
    private fun cu(url: String, mode: String?, source: String? = null) =
        M3uCatchup.url(url, mode, source, s, e, nowMs = s + 600_000, zone = TimeZone.getTimeZone("UTC"))

    @Test
    fun `m3u catch-up modes and placeholders`() {
        // Date fields come from s in UTC. {duration:60} is 3,600 s / 60 = 60, and ${offset:60} is
        // (now − s) = 600 s / 60 = 10.
        assertEquals("http://a/arc/2023-11-14/22-13.ts?d=60&o=10", cu("http://h/ch.ts", "default", "http://a/arc/{Y}-{m}-{d}/{H}-{M}.ts?d={duration:60}&o=\${offset:60}"))
        // A source that is not an absolute URL gives null.
        assertNull(cu("http://h/ch.ts", "default", "/relative?x={utc}"))
        // Append adds the source to the channel URL; its ? becomes & because the URL already has a
        // query. utc is s in seconds.
        assertEquals("http://h/ch.ts?tok=1&utc=1700000000", cu("http://h/ch.ts?tok=1", "append", "?utc={utc}"))
        // Shift adds utc for the start and lutc for now, 600 seconds later.
        assertEquals("http://h/ch.ts?utc=1700000000&lutc=1700000600", cu("http://h/ch.ts", "shift"))
        // Flussonic replaces the last path part: mpegts becomes timeshift_abs-<start>.ts. For HLS,
        // the playlist name gains timeshift_rel-600, which is now minus start, and the query is
        // kept.
        assertEquals("http://h/news/timeshift_abs-1700000000.ts", cu("http://h/news/mpegts", "flussonic"))
        assertEquals("http://h/news/index-1-timeshift_rel-600.m3u8?t=1", cu("http://h/news/index-1.m3u8?t=1", "flussonic-hls"))
        // xc turns live into timeshift and inserts the duration 60 and the start stamp before the
        // id.
        assertEquals("http://h/timeshift/u/p/60/2023-11-14:22-13/7.ts", cu("http://h/live/u/p/7.ts", "xc"))
        assertNull(cu("http://h/ch.ts", "unknown"))
        // A window that ends before it starts gives null.
        assertNull(M3uCatchup.url("http://h/ch.ts", "shift", null, e, s))
    }

    @Test
    fun `m3u entries split titles, url headers and content types`() {
        // Quoted attribute values may hold commas and use either quote; the title is everything
        // after the first comma outside quotes.
        val (attrs, title) = M3uParser.splitExtInf("""#EXTINF:-1 tvg-name="A, B" group-title='Kids',Tom's, Show""")
        assertEquals("A, B", attrs["tvg-name"]); assertEquals("Kids", attrs["group-title"]); assertEquals("Tom's, Show", title)
        // Kodi style: headers follow |, are joined by & and are percent-decoded. User-Agent and
        // Referer move to their own fields, and the rest go to headers.
        val kodi = M3uParser.parseUrlAndHeaders("http://h/a.ts|User-Agent=K%20UA&Referer=http://r&X-Y=1")
        assertEquals(listOf("http://h/a.ts", "K UA", "http://r"), listOf(kodi.url, kodi.userAgent, kodi.referer))
        assertEquals(mapOf("X-Y" to "1"), kodi.headers)
        // VLC style: options follow # and carry an http- prefix.
        val vlc = M3uParser.parseUrlAndHeaders("http://h/a.ts#http-user-agent=V&http-origin=http://o")
        assertEquals(listOf("http://h/a.ts", "V", "http://o"), listOf(vlc.url, vlc.userAgent, vlc.origin))
        assertEquals("stb://p/itv/x|y", M3uParser.parseUrlAndHeaders("stb://p/itv/x|y").url)
        // These cases give series from SxxEyy, movie from a year in parentheses, and live
        // otherwise; a last argument of VOD forces MOVIE regardless of the group.
        val type = { g: String, n: String, u: String -> M3uParser.detectContentType(g, n, u, null, null) }
        assertEquals(IptvContentType.SERIES, type("Diziler", "Show S01E02", "http://h/x.mkv"))
        assertEquals(IptvContentType.MOVIE, type("Aksiyon", "Film (2001)", "http://h/x"))
        assertEquals(IptvContentType.LIVE, type("Spor", "Match 1080p", "http://h/x"))
        assertEquals(IptvContentType.MOVIE, M3uParser.detectContentType("Spor", "X", "http://h/x", null, "VOD"))
        // The first entry's ftp address drops it together with its EXTVLCOPT referrer, which must
        // not carry over to Next.
        val r = M3uParser(Repository.defaultClient()).parseLines("""
            #EXTM3U tvg-shift="2"
            #EXTINF:-1 tvg-shift="-0.5",Ch
            #EXTVLCOPT:http-referrer=http://r
            ftp://bad/url
            #EXTINF:-1,Next
            http://h/live/next.ts
        """.trimIndent().lineSequence())
        assertEquals(listOf("Next"), r.streams.map { it.name })
        // Next has no tvg-shift of its own, so the header's 2 applies and is stored as 120.
        assertEquals(listOf(null to 120), r.streams.map { it.referer to it.timeshiftHours })
        assertEquals(AppText.get("m3u_not_valid"), assertThrows<Exception> { M3uParser(Repository.defaultClient()).parseLines(sequenceOf("<html>")) }.message)
    }

    @Test
    fun `json lists past the nesting cap or without streams are refused`() {
        val parser = JsonListParser(Repository.defaultClient())
        var deep = """{"name":"x","url":"http://h/live/a.ts"}"""
        // Ten group wrappers around one channel go past the nesting cap.
        repeat(10) { deep = """{"name":"g$it","channels":[$deep]}""" }
        assertEquals(AppText.get("r7a_json_limit_exceeded"), assertThrows<Exception> { parser.parseStream("[$deep]".byteInputStream()) }.message)
        // An object with no streams and a truncated document fail with the same message.
        assertEquals(AppText.get("r7a_json_not_valid"), assertThrows<Exception> { parser.parseStream("""{"a":1}""".byteInputStream()) }.message)
        assertEquals(AppText.get("r7a_json_not_valid"), assertThrows<Exception> { parser.parseStream("{".byteInputStream()) }.message)
        // items, title and link are read as well as channels, name and url, and per-stream headers
        // are kept.
        val nested = parser.parseStream("""[{"name":"Sports","items":[{"title":"S","link":"http://h/s.ts","headers":{"X":"1"}}]}]""".byteInputStream())
        assertEquals(listOf("Sports"), nested.categories.map { it.name })
        assertEquals(mapOf("X" to "1"), nested.streams.single().headers)
    }

    @Test
    fun `xtream answers that are not catalogs or deny the account fail`() = runBlocking {
        val server = mockServer { r ->
            when (r.requestUrl!!.queryParameter("action")) {
                // With no action the request is the account call: username gone gets auth 0, and
                // anyone else gets HTML.
                null -> ok(if (r.requestUrl!!.queryParameter("username") == "gone") """{"user_info":{"auth":0}}""" else "<html>")
                "get_live_streams" -> ok("""{"error":"bad"}""")
                else -> ok("""{}""")
            }
        }
        val p = IptvPlaylist("x", "X", PlaylistType.XTREAM, server.url("/player_api.php?x=1").toString(), "u", "p")
        assertEquals(AppText.get("err_xtream_no_list"), assertThrows<Exception> { runBlocking { Repository().xtream.getLiveStreams(p) } }.message)
        // An empty object for VOD gives an empty list, while an error object for live is a
        // failure.
        assertEquals(emptyList<IptvStream>(), Repository().xtream.getVodStreams(p))
        // load reports the HTML account answer as no API.
        assertEquals(AppText.get("err_xtream_no_api"), assertThrows<Exception> { runBlocking { Repository().load(p) } }.message)
        assertThrows<XtreamAuthException> { runBlocking { Repository().load(p.copy(username = "gone")) } }
        assertEquals(server.url("/").toString().trimEnd('/'), XtreamClient.cleanBaseUrl(p.url))
        assertEquals("http://h:8080", XtreamClient.cleanBaseUrl(" h:8080/c/ "))
        server.shutdown()
    }

    @Test
    fun `stb addresses carry the command without colons or slashes`() {
        // The command holds a colon and slashes, so it is encoded into a single path part;
        // filterIndexed drops that part and checks the rest.
        val url = StbMacClient.buildStreamUrl("p1", "vod", "ffmpeg http://h:80/a/b.mp4", 3)
        assertEquals(StbMacClient.StreamRef("vod", "ffmpeg http://h:80/a/b.mp4", 3), StbMacClient.parseStreamUrl(url))
        assertEquals(listOf("p1", "vod", "3"), url.removePrefix("stb://").split('/').filterIndexed { i, _ -> i != 2 })
        assertFalse(':' in url.removePrefix("stb://"))
        // Missing parts or another scheme give null.
        assertNull(StbMacClient.parseStreamUrl("stb://p1/itv"))
        assertNull(StbMacClient.parseStreamUrl("http://h/x"))
    }
}
