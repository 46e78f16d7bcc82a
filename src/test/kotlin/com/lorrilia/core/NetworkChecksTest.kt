/*
 * Checks the network probes against one local mock server, which is rebuilt for each test and shut
 * down after it. The probes are the dead-channel scan, latency and download measurement, playlist
 * audits, and HLS variant and key detection. The path table is linked: good.m3u8 names low/i.m3u8
 * and hi.m3u8, and low/i.m3u8 names one segment relative to its folder and one from the root.
 * Download totals and variant URLs therefore show how those references resolve.
 */
package com.lorrilia.core

import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class NetworkChecksTest {
    @TempDir lateinit var dir: File
    private val http = Repository.defaultClient()
    /**
     * Any path not listed gets 404, including hi.m3u8, so only the 360p variant can be fetched.
     */
    private val media = mockServer { r ->
        when (r.path) {
            "/ok.ts" -> ok("x".repeat(3000))
            "/good.m3u8" -> ok("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow/i.m3u8\n" +
                "#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720\nhi.m3u8\n")
            "/low/i.m3u8" -> ok("#EXTM3U\n#EXT-X-KEY:METHOD=SAMPLE-AES,URI=\"skd://k\"\n#EXTINF:4,\ns0.ts\n#EXTINF:4,\n/s1.ts\n")
            "/low/s0.ts", "/s1.ts" -> ok("y".repeat(5000))
            "/bad.m3u8" -> ok("<html>")
            else -> MockResponse().setResponseCode(404)
        }
    }
    private fun u(path: String) = media.url(path).toString()

    @AfterEach
    fun stop() = media.shutdown()

    @Test
    fun `dead channel scan marks failing streams`() = runBlocking {
        // Five entries in order: a direct stream, an HLS master, a path that 404s, a playlist that
        // answers with HTML, and a udp address.
        val items = Library(listOf(catalogOf(dir, "a", "A", "News|Ok|${u("/ok.ts")}", "News|Hls|${u("/good.m3u8")}",
            "News|Gone|${u("/gone.ts")}", "News|Bad|${u("/bad.m3u8")}", "News|Udp|udp://239.0.0.1:1234")), false).flat(IptvContentType.LIVE)
        var progress = 0
        val r = HealthScanner.scan(http, items, onProgress = { d, _ -> progress = d })
        // Four of the five count as scanned; the udp entry is the only one without an HTTP
        // address.
        assertEquals(4, r.scanned)
        assertEquals(4, progress)
        // Only the 404 and the HTML answer are dead; the master passes even though its 720p
        // variant is missing.
        assertEquals(setOf(items[2].key, items[3].key), r.dead.toSet())
    }

    @Test
    fun `connection test measures latency and downloads direct and hls streams`() = runBlocking {
        assertTrue(ConnectionTest.latency(http, u("/ok.ts"))!! >= 0)
        // An unparseable address yields null rather than an exception.
        assertNull(ConnectionTest.latency(http, "not a url"))
        assertEquals(3000L, ConnectionTest.download(http, u("/ok.ts"), emptyMap(), drm = false).bytes)
        // 10,000 is the two 5,000-byte segments listed in low/i.m3u8, the only variant the server
        // serves.
        assertEquals(10_000L, ConnectionTest.download(http, u("/good.m3u8"), emptyMap(), drm = false).bytes)
        assertTrue(ConnectionTest.download(http, u("/ok.ts"), emptyMap(), drm = true).speedSkipped)
        // The rate from mbps() for these inputs lands in the HD band, between the LOW and UHD
        // cases below.
        assertEquals(ConnectionTest.Quality.HD, ConnectionTest.recommend(ConnectionTest.mbps(1_000_000, 2_000)))
        assertEquals(ConnectionTest.Quality.UHD, ConnectionTest.recommend(25.0))
        assertEquals(ConnectionTest.Quality.LOW, ConnectionTest.recommend(1.0))
    }

    @Test
    fun `list audit reads xtream account state, counts m3u entries and checks json`() = runBlocking {
        val repo = Repository()
        val panel = xtreamPanel()
        val x = ListAudit.audit(repo, IptvPlaylist("x", "X", PlaylistType.XTREAM, panel.url("/").toString(), "u", "p"))
        assertEquals(ListAudit.State.OK, x.state)
        // The expiry and the connection limit come from the panel's account answer; the limit
        // stays a string.
        assertEquals(4_102_444_800_000L, x.expDate)
        assertEquals("2", x.maxConnections)
        val m3u = "#EXTM3U\n#EXTINF:-1,A\nhttp://h/a\n#EXTINF:-1,B\nhttp://h/b\n"
        val lists = mockServer { r -> if (r.path == "/l.m3u") ok(m3u) else if (r.path == "/l.json") ok("{}") else MockResponse().setResponseCode(403) }
        assertEquals(2, ListAudit.audit(repo, IptvPlaylist("m", "M", PlaylistType.M3U, lists.url("/l.m3u").toString())).channelCount)
        val f = File(dir, "l.m3u").apply { writeText(m3u) }
        assertEquals(2, ListAudit.audit(repo, IptvPlaylist("f", "F", PlaylistType.M3U, "file://" + f.absolutePath)).channelCount)
        // An empty JSON object is enough for an OK audit.
        assertEquals(ListAudit.State.OK, ListAudit.audit(repo, IptvPlaylist("j", "J", PlaylistType.JSON, lists.url("/l.json").toString())).state)
        assertEquals("HTTP 403", ListAudit.audit(repo, IptvPlaylist("d", "D", PlaylistType.M3U, lists.url("/no").toString())).message)
        // A past expiry or an "Expired" status gives EXPIRED, Banned gives ERROR, and a null
        // status with expiry 0 stays OK.
        assertEquals(ListAudit.State.EXPIRED, ListAudit.classify("Active", 1000, 2000))
        assertEquals(ListAudit.State.EXPIRED, ListAudit.classify("Expired", null, 2000))
        assertEquals(ListAudit.State.ERROR, ListAudit.classify("Banned", 0, 2000))
        assertEquals(ListAudit.State.OK, ListAudit.classify(null, 0, 2000))
        // Counting stops at the limit; the flag is true for #EXTM3U text and false for HTML.
        assertEquals(1 to true, ListAudit.countEntries(m3u.byteInputStream(), limit = 1))
        assertEquals(0 to false, ListAudit.countEntries("<html>".byteInputStream()))
        // These two servers belong to this test only, so they are closed here rather than in
        // stop().
        panel.shutdown(); lists.shutdown()
    }

    @Test
    fun `hls ladder and protection`() {
        val v = Hls.variants(http, u("/good.m3u8"))
        // Labels come from the RESOLUTION height and run highest first, though the master lists
        // 360p first.
        assertEquals(listOf("720p", "360p"), v.map { it.label })
        // The relative variant path is resolved against the master's URL.
        assertEquals(u("/low/i.m3u8"), v[1].url)
        assertEquals(listOf<HlsVariant>(), Hls.variants(http, u("/ok.ts")))
        // The media playlist carries a SAMPLE-AES key tag; the master has no key tag of its own.
        assertTrue(Hls.isProtected(http, u("/low/i.m3u8")))
        assertFalse(Hls.isProtected(http, u("/good.m3u8")))
    }
}
