/*
 * Runs the guide features against a shared Repository, a JUnit temporary directory and mock HTTP
 * servers. The tests cover XMLTV loading and merging, the Xtream short-EPG fallback, catch-up URL
 * building, programme search and radar, and the reminder store. All times are built from t0 and
 * the hour length h, so each expected value is a small offset from t0.
 */
package com.lorrilia.core

import java.io.File
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class GuideTest {
    @TempDir lateinit var dir: File
    private val repo = Repository()
    /**
     * One hour in milliseconds.
     */
    private val h = 3_600_000L
    private val t0 = 1_767_261_600_000L // 2026-01-01 10:00 UTC

    /**
     * Every fixture lists a single channel with id "trt1" and a display name, so the tests can
     * look it up by either id or name.
     */
    private fun xmltv(vararg progs: String) = """<?xml version="1.0"?><tv>
        <channel id="trt1"><display-name>TRT 1 HD</display-name></channel>${progs.joinToString("")}</tv>"""
    private fun prog(start: String, stop: String, title: String) =
        """<programme start="$start" stop="$stop" channel="trt1"><title>$title</title><desc>d</desc></programme>"""

    @Test
    fun `xmltv guides from a gzip file and a url merge, earlier source first`() = runBlocking {
        // The first source is a gzip file and the second a URL; a third source at an unreachable
        // port must not stop the others from loading.
        val gz = File(dir, "a.xml.gz")
        GZIPOutputStream(gz.outputStream()).use { it.write(xmltv(
            prog("20260101120000 +0200", "20260101130000 +0200", "Noon"),
            prog("20260101110000 +0000", "20260101120000 +0000", "Eleven")).toByteArray()) }
        val server = mockServer { ok(xmltv(prog("20260101100000", "20260101110000", "Ten"), prog("202601011100 +0000", "202601011200 +0000", "Other"),
            prog("20260101120000 +0000", "20260101130000 +0000", "Twelve"))) }
        val epg = repo.loadEpg(listOf(gz.path, server.url("/b.xml").toString(), "http://localhost:1/missing.xml"))
        val list = epg.forChannel("trt1", null)
        // "Ten" and "Other" from the URL source start at the same instants as "Noon" and "Eleven"
        // from the file, so only the earlier source's programmes remain. "Noon" at 12:00 +0200 is
        // 10:00 UTC, which is t0.
        assertEquals(listOf("Noon", "Eleven", "Twelve"), list.map { it.title })
        assertEquals(listOf(t0, t0 + h, t0 + 2 * h), list.map { it.startMs })
        // An unknown id still finds the channel through its display name, matched regardless of
        // case.
        assertEquals(list, epg.forChannel("nope", "trt 1 hd"))
        assertEquals("Noon" to "Eleven", list.nowNext(t0 + h / 2, 0).let { it.first!!.title to it.second!!.title })
        // Two hours before the first programme, there is no current programme and the next one is
        // "Noon".
        assertEquals(null to "Noon", list.nowNext(t0 - 2 * h, 0).let { it.first to it.second!!.title })
        // A shift of 2 and 30 gives 2.5 hours, which is 9,000,000 ms.
        assertEquals(9_000_000L, epgShiftMillis(2, 30))
        // With a shift of 1, t0 + 1.5h resolves the same way as t0 + 0.5h did above, which matches
        // a one-hour offset.
        assertEquals(Pair("Noon", "Eleven"), list.nowNext(t0 + 3 * h / 2, 1).let { it.first!!.title to it.second!!.title })
        server.shutdown()
    }

    @Test
    fun `xtream channel guide falls back to the short epg with base64 titles`() = runBlocking {
        val server = xtreamPanel()
        // The panel fixture's short EPG supplies a base64 title, which is expected back decoded as
        // "News" with its start converted from seconds to milliseconds.
        val p = IptvPlaylist("x", "X", PlaylistType.XTREAM, server.url("/").toString(), "u", "p")
        val epg = repo.channelEpg(p, IptvStream("x_live_11", "News One", "u"))
        assertEquals(listOf("News"), epg.map { it.title })
        assertEquals(1_700_000_000_000L, epg[0].startMs)
        val proxy = mockServer { ok("{}") }
        // With a proxy set on the playlist, guide requests must go through the proxy server.
        repo.channelEpg(p.copy(proxy = ProxyConfig(host = proxy.hostName, port = proxy.port)), IptvStream("x_live_11", "N", "u"))
        assertTrue(proxy.requestCount > 0)
        proxy.shutdown()
        // An M3U playlist has no panel guide, so the result is empty.
        assertEquals(listOf<EpgProgram>(), repo.channelEpg(p.copy(type = PlaylistType.M3U), IptvStream("x_live_11", "N", "u")))
        server.shutdown()
    }

    @Test
    fun `catch-up for m3u modes and the xtream timeshift url in the panel zone`() = runBlocking {
        val server = xtreamPanel()
        val base = server.url("/").toString().trimEnd('/')
        val p = IptvPlaylist("x", "X", PlaylistType.XTREAM, base, "u", "p")
        val live = repo.load(p).streams.first()
        repo.xtream.prepareCatchup(p)
        val prog = EpgProgram("P", null, 1_700_000_000_000L, 1_700_000_000_000L + h)
        assertTrue(Catchup.supports(p, live))
        // The duration segment "60" matches the programme's one-hour length in minutes, and the
        // trailing 11 is the live stream id.
        assertEquals("$base/timeshift/u/p/60/2023-11-15:01-13/11.ts", Catchup.url(repo, p, live, prog))
        val m3u = IptvStream("m", "M", "http://h/live/ch.m3u8", catchupMode = "default", catchupSource = "http://h/arc?s={utc}&e={utcend}")
        assertTrue(Catchup.supports(null, m3u))
        // {utc} and {utcend} take the programme's start and end in seconds: 1700000000 and
        // 1700000000 + 3600.
        assertEquals("http://h/arc?s=1700000000&e=1700003600", Catchup.url(repo, null, m3u, prog))
        assertFalse(Catchup.supports(null, m3u.copy(catchupSource = null)))
        assertFalse(Catchup.supports(null, m3u.copy(type = IptvContentType.MOVIE)))
        // With no catchupDays set, a programme is still available seven days after it starts.
        assertTrue(Catchup.available(m3u, prog, prog.startMs + 7 * 24 * h))
        // With a one-day window, a programme 25 hours old is no longer available.
        assertFalse(Catchup.available(m3u.copy(catchupDays = 1), prog, prog.startMs + 25 * h))
        // A programme that has not started yet cannot be replayed.
        assertFalse(Catchup.available(m3u, prog, prog.startMs - 1))
        server.shutdown()
    }

    @Test
    fun `programme search, radar and timings`() {
        val items = Library(listOf(catalogOf(dir, "a", "A", "News|One", "News|Two")), false).flat(IptvContentType.LIVE)
        val guide = mapOf(
            items[0].key to listOf(EpgProgram("Old Match", null, t0 - 10 * h, t0 - 9 * h), EpgProgram("Match Live", null, t0 - h, t0 + h),
                EpgProgram("Late Match", null, t0 + 5 * h, t0 + 6 * h)),
            items[1].key to listOf(EpgProgram("Cup match", null, t0 + 2 * h, t0 + 3 * h), EpgProgram("Film", null, t0 + h, t0 + 2 * h)))
        val hits = ProgramSearch.search("match", t0, items) { guide.getValue(it.key) }
        // Matching ignores case, and hits from both channels are ordered by start time.
        assertEquals(listOf("Old Match", "Match Live", "Cup match", "Late Match"), hits.map { it.program.title })
        assertTrue(hits[0].archived)
        assertEquals(listOf(ProgramTiming.PAST, ProgramTiming.NOW, ProgramTiming.NEXT, ProgramTiming.NEXT), ProgramTimings.classify(hits, t0))
        // Terms are split on semicolons, commas and newlines, lowercased and de-duplicated, and
        // the one-letter term "x" is dropped.
        assertEquals(listOf("cup", "film"), ProgramSearch.keywords("Cup; film,\nx, CUP"))
        // Radar returns only the keyword matches in the upcoming programmes, ordered by start:
        // "Film" at t0 + h comes before "Cup match" at t0 + 2h.
        assertEquals(listOf("Film", "Cup match"), ProgramSearch.radar(listOf("cup", "film"), t0, items) { guide.getValue(it.key) }.map { it.program.title })
        // A one-letter query returns no hits.
        assertTrue(ProgramSearch.search("m", t0, items) { guide.getValue(it.key) }.isEmpty())
    }

    @Test
    fun `reminders toggle and fire once when due`() {
        val store = ReminderStore(Store(dir))
        val r = Reminder("k", "Ch", "Show", startMs = t0)
        // toggle returns true when it adds a reminder.
        assertTrue(store.toggle(r)); assertTrue(store.has(r.id))
        assertTrue(store.toggle(Reminder("k2", startMs = t0 + h)))
        assertEquals(listOf<Reminder>(), store.due(t0 - 1))
        // One minute after t0, only the first reminder is due; the second starts an hour later.
        assertEquals(listOf(r), store.due(t0 + 60_000))
        // A reminder that has fired is not returned again.
        assertEquals(listOf<Reminder>(), store.due(t0 + 120_000))
        // Toggling a copy that differs only in its fired flag still removes the stored reminder,
        // and toggle then returns false.
        assertFalse(store.toggle(r.copy(fired = true)))
        assertNull(store.all().firstOrNull { it.key == "k" })
    }
}
