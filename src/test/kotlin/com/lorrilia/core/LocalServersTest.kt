/*
 * Runs the local HTTP helpers against real sockets and mock upstream servers. The tests cover the
 * phone companion server, file serving with byte ranges, the header-injecting playlist proxy, the
 * timeshift buffer, and the downloader. The companion test wires LocalServer to recording lambdas,
 * so each endpoint's effect can be checked in memory.
 */
package com.lorrilia.core

import java.io.File
import java.net.Socket
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LocalServersTest {
    @TempDir lateinit var dir: File
    /**
     * One shared client serves as the test's own browser and is also passed to the proxies.
     */
    private val http = Repository.defaultClient()

    private fun get(url: String, vararg headers: Pair<String, String>) =
        http.newCall(Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }.build()).execute()

    @Test
    fun `phone companion checks the token and handles forms, links, panel and backup`() {
        val store = Store(dir)
        val added = mutableListOf<IptvPlaylist>()
        val links = mutableListOf<String>()
        var refreshed = false
        // The callbacks in order: add a playlist, open a link, report status, refresh, and run a
        // panel action; each one records what it received.
        val server = LocalServer(store, { p -> added += p; "added ${p.name}" }, { links += it }, { """{"playing":"x"}""" },
            { refreshed = true }, { a, id -> "$a:$id" })
        server.start()
        val base = "http://localhost:${server.port}"
        // Every form post includes the server token as field "t".
        fun post(path: String, vararg f: Pair<String, String>) =
            http.newCall(Request.Builder().url(base + path).post(FormBody.Builder().apply {
                add("t", server.token); f.forEach { (k, v) -> add(k, v) } }.build()).build()).execute().use { it.code to it.body!!.string() }
        assertEquals(403, get("$base/").use { it.code })
        // A token with an extra character in front is refused, so only an exact match is accepted.
        assertEquals(403, get("$base/?t=x${server.token}").use { it.code })
        assertTrue(get("$base/?t=${server.token}").use { it.body!!.string() }.contains("action=/add"))
        assertEquals(200, post("/add", "type" to "M3U", "name" to "L", "url" to "http://h/l.m3u", "epg" to "").first)
        post("/add", "type" to "XTREAM", "name" to "X", "url" to "http://h", "user" to "u", "pass" to "p")
        post("/add", "type" to "MAC", "name" to "M", "url" to "http://h/c/", "mac" to "00:1A:79:00:00:01")
        // A blank URL is rejected with 400.
        assertEquals(400, post("/add", "url" to " ").first)
        assertEquals(listOf(PlaylistType.M3U, PlaylistType.XTREAM, PlaylistType.MAC), added.map { it.type })
        // Only the Xtream entry keeps a password; the M3U and MAC forms give null.
        assertEquals(listOf(null, "p", null), added.map { it.password })
        assertEquals("00:1A:79:00:00:01", added[2].mac)
        assertEquals(200, post("/link", "url" to "http://h/v.mp4").first)
        // A javascript: link is rejected, so only the http link reaches the callback.
        assertEquals(400, post("/link", "url" to "javascript:x").first)
        assertEquals(listOf("http://h/v.mp4"), links)
        assertTrue(post("/panel/action", "a" to "pause", "id" to "x").second.contains("pause:x"))
        post("/panel/refresh")
        assertTrue(refreshed)
        assertEquals("""{"playing":"x"}""", get("$base/api/status?t=${server.token}").use { it.body!!.string() })
        store.addPlaylist(IptvPlaylist("p1", "P", PlaylistType.M3U, "http://h/l.m3u", password = "pw"))
        val backup = get("$base/transfer/export?t=${server.token}").use { it.body!!.string() }
        // The exported backup is encrypted, and importing it must restore the playlist password.
        assertTrue(Backup.isEncrypted(backup))
        store.removePlaylist("p1")
        assertEquals(200, post("/transfer/import", "data" to backup).first)
        assertEquals("pw", store.playlists().single().password)
        assertEquals(404, get("$base/nope?t=${server.token}").use { it.code })
        // After a run of bad-token requests, even the correct token is refused with 429.
        repeat(9) { get("$base/?t=x").close() }
        assertEquals(429, get("$base/?t=${server.token}").use { it.code })
        server.stop()
    }

    @Test
    fun `file server serves whole files and ranges`() {
        // The name contains a space so that the test can check it is percent-encoded in the URL.
        val f = File(dir, "clip one.mp4").apply { writeText("0123456789") }
        val fs = FileServer { "localhost" }
        val url = fs.urlFor(f)
        assertTrue(url.endsWith("/clip%20one.mp4"))
        get(url).use { assertEquals(200, it.code); assertEquals("video/mp4", it.header("Content-Type")); assertEquals("0123456789", it.body!!.string()) }
        get(url, "Range" to "bytes=2-5").use { assertEquals(206, it.code); assertEquals("bytes 2-5/10", it.header("Content-Range")); assertEquals("2345", it.body!!.string()) }
        get(url, "Range" to "bytes=8-").use { assertEquals("89", it.body!!.string()) }
        get(url, "Range" to "bytes=10-").use { assertEquals(416, it.code) }
        // A well-formed address for an unknown file gives 404.
        assertEquals(404, get(url.replaceAfter("/f/", "none/x")).use { it.code })
        fs.stop()
    }

    @Test
    fun `header proxy sends headers upstream and rewrites playlists`() {
        // The upstream returns a playlist with a key URI and a relative segment, and any other
        // path echoes back the User-Agent it received.
        val upstream = mockServer { r ->
            if (r.path!!.endsWith(".m3u8")) MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl")
                .setBody("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n#EXTINF:4,\nseg/1.ts\n")
            else ok("ua=${r.getHeader("User-Agent")}")
        }
        val proxy = HeaderProxy(http)
        val list = get(proxy.wrap(upstream.url("/live/index.m3u8").toString(), mapOf("User-Agent" to "UA1"))).use { it.body!!.string() }
        // Both the key URI and the segment line are rewritten to local /p/ addresses.
        val (key, seg) = Regex("http://127\\.0\\.0\\.1:\\d+/p/\\w[\\w-]*").findAll(list).map { it.value }.toList()
        assertTrue(list.contains("URI=\"$key\""))
        assertEquals("ua=UA1", get(seg).use { it.body!!.string() })
        // The first recorded request is the playlist and the second is the segment, resolved
        // against the playlist's directory.
        assertEquals("/live/seg/1.ts", upstream.takeRequest().let { upstream.takeRequest() }.path)
        // Header names are matched regardless of case, and a Cookie alone does not need the proxy.
        assertTrue(proxy.needed(mapOf("referer" to "x")))
        assertFalse(proxy.needed(mapOf("Cookie" to "x")))

        // Echoes the request line and the VIA_HEADER value, so the test can see how the request
        // arrived.
        val via = mockServer { r -> ok("via ${r.requestLine} ${r.getHeader(Repository.VIA_HEADER)}") }
        val repo = Repository(http)
        val p = IptvPlaylist("pp", "P", PlaylistType.M3U, "http://h/l.m3u", proxy = ProxyConfig(host = via.hostName, port = via.port))
        val headers = repo.headersFor(p, IptvStream("s", "S", "http://media.test/live.ts", userAgent = "UA2"))
        val viaProxy = HeaderProxy(http, repo::viaClient)
        // Through the playlist's HTTP proxy, the request line carries the absolute URL and the
        // VIA_HEADER is not present.
        assertEquals("via GET http://media.test/live.ts HTTP/1.1 null", get(viaProxy.wrap("http://media.test/live.ts", headers)).use { it.body!!.string() })
        proxy.stop(); viaProxy.stop(); upstream.shutdown(); via.shutdown()
    }

    @Test
    fun `timeshift buffer drops the oldest bytes past its window`() {
        // 3 MiB of zero bytes, which is more than the buffer window holds.
        val total = 3 * 1024 * 1024
        val upstream = mockServer { MockResponse().setBody(Buffer().write(ByteArray(total))) }
        // The clock is fixed at 0.
        val ts = TimeshiftProxy(http) { 0L }
        assertTrue(ts.applies("http://h/live/1.ts"))
        assertFalse(ts.applies("http://h/live/1.m3u8?x=1"))
        val url = ts.open(upstream.url("/live.ts").toString(), emptyMap(), 1)
        val session = ts.current!!
        val port = url.substringAfterLast(':').substringBefore('/').toInt()
        Socket("localhost", port).use { s ->
            s.receiveBufferSize = 16 * 1024
            s.getOutputStream().write("GET /t/${session.id} HTTP/1.1\r\nHost: x\r\n\r\n".toByteArray())
            val deadline = System.currentTimeMillis() + 10_000
            while (!session.ended && System.currentTimeMillis() < deadline) Thread.sleep(50)
            val got = s.getInputStream().readBytes().size
            assertTrue(session.dropped > 0)
            assertTrue(got < total)
        }
        // A second connection to the same address streams the upstream again.
        Socket("localhost", port).use { s ->
            s.getOutputStream().write("GET /t/${session.id} HTTP/1.1\r\nHost: x\r\n\r\n".toByteArray())
            // A new connection to the same session streams the upstream from the start, not just
            // the bytes left in the buffer.
            assertTrue(s.getInputStream().readBytes().size > 1024)
        }
        ts.closeCurrent()
        assertNull(ts.current)
        ts.stop(); upstream.shutdown()
    }

    @Test
    fun `download copies to disk with headers and a safe name`() {
        val upstream = mockServer { r -> ok("data:" + r.getHeader("Referer")) }
        // "/", "?" and ":" each become "_", so "a/b?:c.ts" becomes "a_b__c.ts".
        val dest = File(dir, "dl/" + Downloader.safeName("a/b?:c.ts"))
        var last = 0L
        Downloader.copy(http, upstream.url("/f.ts").toString(), dest, mapOf("Referer" to "http://r")) { w, _ -> last = w }
        assertEquals("data:http://r", dest.readText())
        assertEquals("a_b__c.ts", dest.name)
        assertEquals(13L, last)
        // A blank name falls back to "dosya".
        assertEquals("dosya", Downloader.safeName("  "))
        upstream.shutdown()
    }
}
