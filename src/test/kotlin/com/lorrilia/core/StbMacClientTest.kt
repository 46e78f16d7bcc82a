/*
 * Tests the MAC portal path of Repository and its StbMacClient against the fake portal from
 * stbPortal. Each test starts its own portal and shuts it down at the end. Covered are: the
 * catalog built from paged channel lists, stb addresses resolved through create_link, series
 * episodes, the short guide, auditing, and session failures. The last two tests call loadChannels
 * directly with a failure callback and record which content types it reports as failed while the
 * library stage breaks or is cancelled.
 */
package com.lorrilia.core

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class StbMacClientTest {
    /**
     * JUnit 5 creates a new test instance for each method by default, so every test gets its own
     * Repository.
     */
    private val repo = Repository()

    @Test
    fun `mac portal loads live channels, movies and series over pages`() = runBlocking {
        val server = stbPortal()
        val c = repo.load(macPlaylist(server))
        // The expected order is live channels in page order, then the VOD list, then the series
        // list. The portal pages channels two at a time, so N1 and N2 come from page 1 and S1 from
        // page 2.
        assertEquals(listOf("N1", "N2", "S1", "Movie A", "Mini", "Show A"), c.streams.map { it.name })
        val live = c.streams.filter { it.type == IptvContentType.LIVE }
        // categoryId is expected to hold the genre title, not the portal genre id "1" or "2".
        assertEquals(listOf("News", "News", "Sport"), live.map { it.categoryId })
        // The relative logo path "/logos/1.png" is expected to be resolved against the portal's
        // host.
        assertEquals(server.url("/logos/1.png").toString(), live[0].logoUrl)
        assertEquals(101, live[0].channelNumber)
        // S1 is the only channel with tv_archive, and its duration "2" becomes two catchup days.
        assertEquals(2, live[2].catchupDays)
        // "Mini" comes from the VOD list but has a non-empty series array, so it is expected to be
        // typed SERIES.
        assertEquals(listOf(IptvContentType.MOVIE, IptvContentType.SERIES, IptvContentType.SERIES), c.streams.drop(3).map { it.type })
        // Compared as a set, so the order in which genres and library categories are merged does
        // not matter.
        assertEquals(setOf("News", "Sport", "Films", "Shows"), c.categories.map { it.name }.toSet())
        server.shutdown()
    }

    @Test
    fun `stb address resolves through create_link, others stay`() = runBlocking {
        val server = stbPortal()
        val p = macPlaylist(server)
        val url = repo.load(p).streams.first().streamUrl
        // The mock answers "ffmpeg <url>" and the expected value lacks that prefix. The empty s=
        // shows the live request sends an empty series parameter, since an absent one would print
        // "null".
        assertEquals("http://cdn/play?c=ffrt+http%3A%2F%2Fl%2F1&s=", repo.resolveUrl(p, url))
        // Addresses that are not stb addresses pass through unchanged.
        assertEquals("http://other/x.ts", repo.resolveUrl(p, "http://other/x.ts"))
        server.shutdown()
    }

    @Test
    fun `mac series episodes load for a series id and a vod ref`() = runBlocking {
        val server = stbPortal()
        val p = macPlaylist(server)
        val streams = repo.load(p).streams
        val ref = { name: String -> streams.single { it.name == name }.streamUrl.substringAfter("stb-series://m1/") }
        val season = repo.stb.loadSeriesEpisodes(ref("Show A"), p)
        // The portal returns season "200:2" with series [1,2,3], which should become three
        // episodes of season 2.
        assertEquals(listOf("S02E01", "S02E02", "S02E03"), season.map { it.name })
        val vod = repo.stb.loadSeriesEpisodes(ref("Mini"), p)
        assertEquals(listOf("S01E01", "S01E02"), vod.map { it.name })
        // Resolving episode 2 sends the VOD cmd with series=2, so the episode number travels in
        // the series parameter.
        assertEquals("http://cdn/play?c=%2Fmedia%2F101.mpg&s=2", repo.resolveUrl(p, vod[1].subUrl!!))
        server.shutdown()
    }

    @Test
    fun `mac channel guide comes from the portal in time order`() = runBlocking {
        val server = stbPortal()
        val p = macPlaylist(server)
        val first = repo.load(p).streams.first()
        val epg = repo.channelEpg(p, first)
        // The portal lists Late before Early; the guide is expected sorted by start time.
        assertEquals(listOf("Early", "Late"), epg.map { it.title })
        // The proxy answers "{}" to everything, so only its request count shows that the guide
        // call was routed through it.
        val proxy = mockServer { ok("{}") }
        repo.channelEpg(p.copy(proxy = ProxyConfig(host = proxy.hostName, port = proxy.port)), first)
        assertTrue(proxy.requestCount > 0)
        proxy.shutdown()
        // A start_timestamp in seconds, 1700000000, is expected as 1_700_000_000_000 milliseconds.
        assertEquals(1_700_000_000_000L, epg[0].startMs)
        assertEquals("1", server.takeRequestWithPath("get_short_epg").requestUrl!!.queryParameter("ch_id"))
        server.shutdown()
    }

    @Test
    fun `mac audit opens a session and reports a refused mac`() = runBlocking {
        val server = stbPortal()
        // get_profile answers status 0 only when the Cookie carries the known MAC; any other MAC
        // gets status 1.
        assertEquals(ListAudit.State.OK, ListAudit.audit(repo, macPlaylist(server)).state)
        val refused = ListAudit.audit(repo, macPlaylist(server, "00:1A:79:FF:FF:FF"))
        assertEquals(ListAudit.State.ERROR, refused.state)
        assertTrue(refused.message!!.contains(AppText.get("err_stb_rejected")))
        server.shutdown()
    }

    @Test
    fun `session errors name their stage`() {
        // With token null the handshake answers a js object without a token.
        val server = stbPortal(token = null)
        val e = assertThrows<StbMacClient.StageFailure> { repo.stb.ensureSession(macPlaylist(server), true) }
        assertEquals(AppText.get("r17_stb_step_error", AppText.get("r17_stb_handshake"), AppText.get("err_stb_no_token")), e.message)
        // A blank MAC fails with the bare err_no_mac text, not wrapped in a stage message.
        assertEquals(AppText.get("err_no_mac"), assertThrows<Exception> { repo.stb.ensureSession(macPlaylist(server, " "), true) }.message)
        val badUrl = macPlaylist(server).copy(url = "ftp://portal/c/")
        assertEquals(AppText.get("r17_stb_address"), assertThrows<Exception> { repo.stb.ensureSession(badUrl, true) }.message)
        server.shutdown()
    }

    @Test
    fun `a failing library stage is reported while live channels still load`() = runBlocking {
        // The broken VOD category call answers "{}" with no js field.
        val server = stbPortal(broken = setOf("vod:get_categories"))
        val fails = mutableListOf<IptvContentType>()
        val streams = repo.stb.loadChannels(macPlaylist(server), {}, { t, _ -> fails += t })
        // Both library types are reported as failed, yet Show A from the series list still loads
        // while both VOD items are missing.
        assertEquals(listOf(IptvContentType.MOVIE, IptvContentType.SERIES), fails)
        assertEquals(listOf("N1", "N2", "S1", "Show A"), streams.map { it.name })
        server.shutdown()
    }

    @Test
    fun `a load cancelled during the library stage reports no failure`() = runBlocking {
        val server = stbPortal()
        val portal = server.dispatcher
        val fails = mutableListOf<IptvContentType>()
        // LAZY keeps the load from sending requests before the dispatcher below is swapped in.
        val load = launch(Dispatchers.IO, CoroutineStart.LAZY) { repo.stb.loadChannels(macPlaylist(server), {}, { t, _ -> fails += t }) }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Cancels the load on its first VOD request, in the middle of the library stage,
                // then still answers it.
                if ("type=vod" in request.path!!) load.cancel()
                return portal.dispatch(request)
            }
        }
        load.start(); load.join()
        // A cancelled load must not reach the failure callback.
        assertEquals(emptyList<IptvContentType>(), fails)
        server.shutdown()
    }
}

private fun okhttp3.mockwebserver.MockWebServer.takeRequestWithPath(part: String): okhttp3.mockwebserver.RecordedRequest {
    // Consumes recorded requests in arrival order, dropping those whose path lacks part, and
    // returns the first match.
    while (true) { val r = takeRequest(); if (part in r.path!!) return r }
}
