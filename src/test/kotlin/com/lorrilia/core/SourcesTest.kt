package com.lorrilia.core

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class SourcesTest {
    private val repo = Repository()

    private val m3u = """
        #EXTM3U url-tvg="http://epg.test/guide.xml"
        #EXTINF:-1 tvg-id="news.tr" tvg-logo="http://l/1.png" group-title="News" catchup="shift" catchup-days="3",TR: News One
        #EXTVLCOPT:http-user-agent=VLCUA
        #KODIPROP:inputstream.adaptive.license_type=ClearKey
        #EXTHTTP:{"X-Token":"abc"}
        http://host/live/news1.ts
        #EXTINF:-1 group-title="Movies",Film (1999)
        http://host/movie/film.mp4
        #EXTINF:-1 group-title="Hidden",Gone
        http://host/live/gone.ts
        #EXTINF:-1 group-title="News",Dropped
        http://host/live/dropped.ts
    """.trimIndent()

    @Test
    fun `m3u list loads from a url and from a file with the playlist's filters`(@TempDir dir: File) = runBlocking {
        val server = mockServer { ok(m3u) }
        val f = File(dir, "list.m3u").apply { writeText(m3u) }
        val base = IptvPlaylist("p1", "", PlaylistType.M3U, server.url("/list.m3u").toString(), importMovies = false,
            hiddenCategories = listOf(M3uParser.stableId("cat_", "LIVE|Hidden")),
            hiddenChannels = listOf(M3uParser.stableId("m3u_", "http://host/live/dropped.ts", "Dropped")), prefixAuto = true)
        for (p in listOf(base, base.copy(url = "file://" + f.absolutePath))) {
            val c = repo.load(p)
            assertEquals(listOf("News One"), c.streams.map { it.name })
            val s = c.streams.single()
            assertEquals("http://host/live/news1.ts", s.streamUrl)
            assertEquals("news.tr", s.epgChannelId)
            assertEquals("VLCUA", s.userAgent)
            assertEquals(mapOf("X-Token" to "abc"), s.headers)
            assertEquals("clearkey", s.drmScheme)
            assertEquals("shift", s.catchupMode)
            assertEquals(3, s.catchupDays)
            assertEquals(listOf("News", "Movies"), c.categories.map { it.name })
            assertEquals(listOf("http://epg.test/guide.xml"), c.epgUrls)
        }
        server.shutdown()
    }

    @Test
    fun `json list loads through the repository`() = runBlocking {
        val server = mockServer { ok("""{"epg":"http://epg.test/x.xml","groups":[{"name":"Sports","channels":[
            {"name":"Sport 1","url":"http://h/live/s1.m3u8|User-Agent=UA1","logo":"http://l/s.png","tvg_id":"s1","number":"7"}]}]}""") }
        val c = repo.load(IptvPlaylist("j", "J", PlaylistType.JSON, server.url("/list.json").toString()))
        val s = c.streams.single()
        assertEquals("Sport 1", s.name)
        assertEquals("http://h/live/s1.m3u8", s.streamUrl)
        assertEquals("UA1", s.userAgent)
        assertEquals("http://l/s.png", s.logoUrl)
        assertEquals(7, s.channelNumber)
        assertEquals("Sports", c.categories.single { it.id == s.categoryId }.name)
        assertEquals(listOf("http://epg.test/x.xml"), c.epgUrls)
        server.shutdown()
    }

    @Test
    fun `xtream account loads live movies and series, also from a get php m3u row`() = runBlocking {
        val server = xtreamPanel()
        val base = server.url("/").toString().trimEnd('/')
        val row = IptvPlaylist("x", "X", PlaylistType.M3U, "$base/get.php?username=u&password=p&type=m3u_plus")
        val p = XtreamClient.asXtreamPlaylist(row)!!
        assertEquals(PlaylistType.XTREAM, p.type)
        val c = repo.load(p)
        assertEquals(listOf("News One", "Film (1999)", "Show"), c.streams.map { it.name })
        assertEquals(listOf("News", "Films", "Shows"), c.categories.map { it.name })
        val live = c.streams[0]
        assertEquals("$base/live/u/p/11.ts", live.streamUrl)
        assertEquals(3, live.catchupDays)
        assertEquals("$base/movie/u/p/21.mkv", c.streams[1].streamUrl)
        assertEquals(IptvContentType.SERIES, c.streams[2].type)
        assertEquals("$base/xmltv.php?username=u&password=p", c.epgUrls.last())
        server.shutdown()
    }

    @Test
    fun `xtream wrong password is an auth failure`() {
        val server = xtreamPanel()
        val p = IptvPlaylist("x", "X", PlaylistType.XTREAM, server.url("/").toString(), "u", "bad")
        assertThrows<XtreamAuthException> { runBlocking { repo.load(p) } }
        assertNull(XtreamClient.asXtreamPlaylist(p.copy(type = PlaylistType.MAC)))
        server.shutdown()
    }
}
