/*
 * Loads playlists end to end through Repository against local servers. The sources are M3U from a
 * URL and from a file, a JSON list, an Xtream panel reached directly or from a get.php row, and
 * lists behind HTTP and SOCKS5 proxies. With JUnit's default per-method lifecycle, each test gets
 * a fresh Repository. The headers test relies on that Repository keeping per-playlist proxied
 * clients between calls. socks5 and socksAuthorized, below the class, provide a small SOCKS5 relay
 * with username and password login and a count of accepted logins.
 */
package com.lorrilia.core

import java.io.DataInputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class SourcesTest {
    private val repo = Repository()

    /**
     * Four entries, each built for one rule. News One carries a UA option, a ClearKey licence,
     * JSON headers and shift catch-up. The film is a movie, Gone sits in a hidden category, and
     * Dropped is hidden by id. The header names the EPG.
     */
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
        // importMovies false drops the film, and prefixAuto strips TR: from the name. The hidden
        // ids come from M3uParser.stableId over the category key, and over the URL plus the name.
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
            // The ClearKey licence type is stored in lowercase.
            assertEquals("clearkey", s.drmScheme)
            assertEquals("shift", s.catchupMode)
            assertEquals(3, s.catchupDays)
            // Movies stays as a category though its film is dropped; Hidden does not.
            assertEquals(listOf("News", "Movies"), c.categories.map { it.name })
            assertEquals(listOf("http://epg.test/guide.xml"), c.epgUrls)
        }
        server.shutdown()
    }

    @Test
    fun `json list loads through the repository`() = runBlocking {
        // The url carries a Kodi-style |User-Agent suffix, and number is a string.
        val server = mockServer { ok("""{"epg":"http://epg.test/x.xml","groups":[{"name":"Sports","channels":[
            {"name":"Sport 1","url":"http://h/live/s1.m3u8|User-Agent=UA1","logo":"http://l/s.png","tvg_id":"s1","number":"7"}]}]}""") }
        val c = repo.load(IptvPlaylist("j", "J", PlaylistType.JSON, server.url("/list.json").toString()))
        val s = c.streams.single()
        assertEquals("Sport 1", s.name)
        // The suffix is split off into userAgent, and the string number becomes 7.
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
        // A get.php row with credentials turns into an XTREAM playlist on the same host.
        val row = IptvPlaylist("x", "X", PlaylistType.M3U, "$base/get.php?username=u&password=p&type=m3u_plus")
        val p = XtreamClient.asXtreamPlaylist(row)!!
        assertEquals(PlaylistType.XTREAM, p.type)
        val c = repo.load(p)
        // Live comes first, then movie, then series.
        assertEquals(listOf("News One", "Film (1999)", "Show"), c.streams.map { it.name })
        assertEquals(listOf("News", "Films", "Shows"), c.categories.map { it.name })
        val live = c.streams[0]
        // Addresses are built from the base, kind, credentials and id; the movie keeps its
        // container extension.
        assertEquals("$base/live/u/p/11.ts", live.streamUrl)
        assertEquals(3, live.catchupDays)
        assertEquals("$base/movie/u/p/21.mkv", c.streams[1].streamUrl)
        assertEquals(IptvContentType.SERIES, c.streams[2].type)
        // The panel's XMLTV address with credentials comes last among the EPG URLs.
        assertEquals("$base/xmltv.php?username=u&password=p", c.epgUrls.last())
        server.shutdown()
    }

    @Test
    fun `what to play carries the stream's headers and the proxy mark`() {
        // The stream's own userAgent wins over the User-Agent in its headers map, and the empty
        // origin is left out.
        val s = IptvStream("s1", "S", "http://h/1.ts", userAgent = "UA", referer = "http://r", origin = "",
            headers = mapOf("User-Agent" to "Other", "X-K" to "v"))
        val proxied = IptvPlaylist("pp", "P", PlaylistType.M3U, "http://h/l.m3u", userAgent = "ListUA", proxy = ProxyConfig(host = "px", port = 3128))
        // No proxied client exists for pp until headersFor runs. After that call one is
        // registered, and the headers carry the VIA_HEADER mark.
        assertNull(repo.viaClient("pp"))
        assertEquals(mapOf(Repository.VIA_HEADER to "pp", "User-Agent" to "UA", "Referer" to "http://r", "X-K" to "v"), repo.headersFor(proxied, s))
        assertTrue(repo.viaClient("pp")!!.proxy != null)
        // Port 0 gives no proxy mark, and with no stream user agent the playlist's user agent is
        // used.
        assertEquals(mapOf("User-Agent" to "ListUA"), repo.headersFor(proxied.copy(proxy = ProxyConfig(host = "px", port = 0)), IptvStream("s2", "S", "u")))
    }

    @Test
    fun `xtream series episodes and movie details`() = runBlocking {
        val server = xtreamPanel()
        val base = server.url("/").toString().trimEnd('/')
        val p = IptvPlaylist("x", "X", PlaylistType.XTREAM, base, "u", "p")
        val d = repo.xtream.getSeriesDetails(p, "31")
        assertEquals(listOf("S01E01", "S02E01 - Back"), d.episodes.map { it.name })
        // Each episode keeps its own container extension.
        assertEquals(listOf("$base/series/u/p/501.mkv", "$base/series/u/p/502.mp4"), d.episodes.map { it.subUrl })
        assertEquals("A show", d.info!!.plot)
        assertEquals(listOf("S01E02"), repo.xtream.getSeriesDetails(p, "32").episodes.map { it.name })
        val info = repo.xtream.getVodInfo(p, "21")!!
        // Genres come back as a list and the year as text.
        assertEquals(listOf("Action", "Drama"), info.genres)
        assertEquals("1999", info.year)
        server.shutdown()
    }

    @Test
    fun `a playlist with an http proxy loads through it with basic auth`() = runBlocking {
        // The mock acts as an HTTP proxy: it answers 407 with a Basic challenge until the request
        // carries these credentials.
        val proxy = mockServer { r ->
            if (r.getHeader("Proxy-Authorization") == okhttp3.Credentials.basic("pu", "pw")) ok(m3u)
            else okhttp3.mockwebserver.MockResponse().setResponseCode(407).setHeader("Proxy-Authenticate", "Basic realm=\"p\"")
        }
        val cfg = ProxyConfig(ProxyConfig.TYPE_HTTP, proxy.hostName, proxy.port, "pu", "pw")
        val c = repo.load(IptvPlaylist("pr", "P", PlaylistType.M3U, "http://lists.test/list.m3u", proxy = cfg))
        // No filters are set here, so all four entries load.
        assertEquals(4, c.streams.size)
        // The request line holds the absolute URL, the form sent to an HTTP proxy, so the list
        // came through the proxy.
        assertEquals("GET http://lists.test/list.m3u HTTP/1.1", proxy.takeRequest().requestLine)
        proxy.shutdown()
    }

    @Test
    fun `a playlist with a socks5 proxy loads through it with jdk auth`() = runBlocking {
        val target = mockServer { ok(m3u) }
        val socks = socks5("su", "sw")
        val cfg = ProxyConfig(ProxyConfig.TYPE_SOCKS5, "localhost", socks.localPort, "su", "sw")
        // The first load uses a wrong password and must fail at the SOCKS login.
        val list = IptvPlaylist("so", "S", PlaylistType.M3U, target.url("/list.m3u").toString(), proxy = cfg.copy(pass = "old"))
        assertThrows<Exception> { runBlocking { repo.load(list) } }
        // The edited password replaces the one first given for this host and port.
        val c = repo.load(list.copy(proxy = cfg))
        assertEquals(4, c.streams.size)
        // Only the second login counted; the rejected one never reached the increment.
        assertEquals(1, socksAuthorized.get())
        socks.close(); target.shutdown()
    }

    @Test
    fun `xtream wrong password is an auth failure`() {
        val server = xtreamPanel()
        val p = IptvPlaylist("x", "X", PlaylistType.XTREAM, server.url("/").toString(), "u", "bad")
        // A wrong password surfaces as XtreamAuthException, not as a generic error.
        assertThrows<XtreamAuthException> { runBlocking { repo.load(p) } }
        // A MAC playlist is not turned into an Xtream one.
        assertNull(XtreamClient.asXtreamPlaylist(p.copy(type = PlaylistType.MAC)))
        server.shutdown()
    }
}

/**
 * Counts the logins the SOCKS5 relay accepted; being top-level, it is shared by every test
 * instance.
 */
private val socksAuthorized = AtomicInteger()

/** A SOCKS5 proxy on loopback that asks for [user]/[pass] and relays to the target. */
private fun socks5(user: String, pass: String): ServerSocket {
    // Port 0 picks a free port, and the socket listens only on loopback.
    val ss = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    thread(isDaemon = true) {
        while (true) {
            // The loop ends when accept throws, as it does once the server socket is closed.
            val c = runCatching { ss.accept() }.getOrNull() ?: break
            thread(isDaemon = true) {
                c.use {
                    val i = DataInputStream(c.getInputStream())
                    val o = c.getOutputStream()
                    // A SOCKS5 string is one length byte followed by that many bytes.
                    val text = { String(ByteArray(i.readUnsignedByte()).also(i::readFully)) }
                    // Greeting: the version byte, the method count, then the method list, all
                    // ignored.
                    i.readByte(); i.readFully(ByteArray(i.readUnsignedByte()))
                    // Version 5, method 2, which is username and password.
                    o.write(byteArrayOf(5, 2))
                    // Skips the version byte of the login.
                    i.readByte()
                    // On a wrong user the password is not read. 1,1 reports failure, and the
                    // socket closes.
                    if (text() != user || text() != pass) return@thread o.write(byteArrayOf(1, 1))
                    socksAuthorized.incrementAndGet()
                    o.write(byteArrayOf(1, 0))
                    // The request's version, command and reserved byte are read and ignored, so
                    // every request is treated as a connect.
                    i.readFully(ByteArray(3))
                    // Address type 3 is a domain name and 1 is IPv4; anything else is read as a
                    // 16-byte IPv6 address.
                    val host = when (i.readUnsignedByte()) {
                        3 -> text()
                        1 -> InetAddress.getByAddress(ByteArray(4).also(i::readFully)).hostAddress
                        else -> InetAddress.getByAddress(ByteArray(16).also(i::readFully)).hostAddress
                    }
                    // The port is read as a big-endian unsigned short.
                    Socket(host, i.readUnsignedShort()).use { t ->
                        o.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
                        // Client-to-target copying runs on its own thread while this thread copies
                        // target-to-client. When that copy ends, both sockets close.
                        thread(isDaemon = true) { runCatching { c.getInputStream().copyTo(t.getOutputStream()) } }
                        runCatching { t.getInputStream().copyTo(o) }
                    }
                }
            }
        }
    }
    return ss
}
