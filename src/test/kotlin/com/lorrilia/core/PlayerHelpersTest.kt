/*
 * Pins the pure helpers around playback with literal inputs. They cover theme resolution and
 * contrast repair, the player-look config string, remote-key bindings laid over defaults, live
 * catch-up speed, recovery steps after a playback failure, the QR matrix, voice dictation scripts
 * and model install, update auto-install rules, and text lookup with byte formatting. Only the
 * voice test touches disk, through the folders that Voice.voskModelDir returns.
 */
package com.lorrilia.core

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import okhttp3.ResponseBody.Companion.toResponseBody

class PlayerHelpersTest {
    @Test
    fun `themes resolve presets, accents and fix unreadable custom text`() {
        val ocean = Themes.resolve(Prefs(themeId = "ocean"))
        assertEquals("ocean", ocean.id)
        // An unknown theme id falls back to default.
        assertEquals("default", Themes.resolve(Prefs(themeId = "gone")).id)
        val red = Themes.resolve(Prefs(accentId = "red"))
        assertEquals(0xFFE5484D, red.accent)
        assertEquals(0xFFFFFFFF, red.onAccent)
        // Near-white text on white is unreadable, so resolve gives back a text colour whose
        // contrast with the background reaches READABLE.
        val custom = Themes.resolve(Prefs(themeId = "custom", customBg = "#FFFFFF", customText = "#EEEEEE"))
        assertTrue(custom.light)
        assertTrue(Themes.contrast(custom.text, custom.bg) >= Themes.READABLE)
        assertEquals(21.0, Themes.contrast(0xFF000000, 0xFFFFFFFF), 0.01)
        // A colour that already reads well on the background comes back unchanged.
        assertEquals(0xFF101010, Themes.autoFix(0xFF101010, 0xFFFFFFFF))
        // Five hex digits are rejected.
        assertNull(Themes.parseHex("#12345"))
    }

    @Test
    fun `player look round-trips and picks the ink`() {
        // Keys are the area letter followed by b for background or t for transparency, then ac and
        // tx; colours are six uppercase hex digits, and entries are joined by ';'.
        val cfg = PlayerLookConfig().withBg('i', 0xF0F0F0).withTransparency('c', 120).copy(accent = 0x4C8DFF, text = 2)
        assertEquals("ib=F0F0F0;ct=80;ac=4C8DFF;tx=2", cfg.serialize())
        assertEquals(cfg, PlayerLookConfig.parse(cfg.serialize()))
        // Each entry here is rejected: an unknown area, a bad hex value, and ct and tx values
        // parse does not accept. The result is the defaults.
        assertEquals(PlayerLookConfig(), PlayerLookConfig.parse("xb=FFFFFF;ib=zz;ct=99;tx=5"))
        // Text 0 picks the ink from the background: dark on F0F0F0 and light on 101010. Text 2
        // gives light ink even on F0F0F0.
        assertTrue(cfg.copy(text = 0).inkIsDark('i'))
        assertFalse(cfg.inkIsDark('i'))
        assertFalse(cfg.copy(text = 0).withBg('i', 0x101010).inkIsDark('i'))
    }

    @Test
    fun `remote keys overlay defaults and block them with none`() {
        // User bindings sit over the defaults: lookup ignores the key's case, and F2 still reports
        // its default AUDIO_SUB.
        var user = RemoteKeys.assign(emptyList(), "F1", false, "GUIDE")
        assertEquals("GUIDE", RemoteKeys.lookup(user, "f1", false))
        assertEquals("AUDIO_SUB", RemoteKeys.lookup(user, "F2", false))
        // NONE is stored as a binding and hides the default, so lookup returns null.
        user = RemoteKeys.assign(user, "F2", false, "NONE")
        assertNull(RemoteKeys.lookup(user, "F2", false))
        assertEquals(listOf(RemoteBinding("F1", false, "GUIDE"), RemoteBinding("F2", false, "NONE")), user)
        // Reassigning F2 leaves the entries before it in place.
        assertEquals(user.take(1), RemoteKeys.assign(user + RemoteBinding("F9", true, "INFO"), "F2", false, "FAVORITE").take(1))
        // NONE for F9, which this list does not bind, leaves the list unchanged.
        assertEquals(user, RemoteKeys.assign(user, "F9", true, "NONE"))
        assertEquals(5, RemoteKeys.effective(user).size)
        // Fifty distinct keys stop growing at MAX_BINDINGS.
        assertEquals(RemoteKeys.MAX_BINDINGS, (1..50).fold(emptyList<RemoteBinding>()) { m, i -> RemoteKeys.assign(m, "K$i", false, "INFO") }.size)
    }

    @Test
    fun `live catch-up speeds up only when behind`() {
        // The rate goes above 1 only for live playback: 1,000 ms behind stays at 1, and 2,000 ms
        // goes to MAX_RATE.
        assertEquals(1f, LiveCatchUp.rate(true, 1_000))
        assertEquals(LiveCatchUp.MAX_RATE, LiveCatchUp.rate(true, 2_000))
        assertEquals(1f, LiveCatchUp.rate(false, 60_000))
        // At 1.05× over 10,000 ms, playback gains 0.05 × 10,000 = 500 ms, so 2,000 behind becomes
        // 1,500. From 100 behind the result would go negative and is held at 0.
        assertEquals(1_500L, LiveCatchUp.behindAfter(2_000, 1.05f, 10_000))
        assertEquals(0L, LiveCatchUp.behindAfter(100, 1.05f, 10_000))
        assertTrue(LiveCatchUp.shouldSuggest(true, 31_000, 100_000, 40_000))
        assertFalse(LiveCatchUp.shouldSuggest(true, 31_000, 100_000, 50_000))
        assertFalse(LiveCatchUp.shouldSuggest(true, 30_000, 100_000, 0))
    }

    @Test
    fun `playback recovery goes software first, then the alternate format`() {
        val u = "http://h/live/u/p/1.ts?x=1"
        // Step 1 keeps the address and goes to software; step 2 swaps .ts for .m3u8 and keeps the
        // query.
        assertEquals(Recover.Step(1, true, u), Recover.next(0, true, u))
        assertEquals(Recover.Step(2, true, "http://h/live/u/p/1.m3u8?x=1"), Recover.next(1, true, u))
        // With the flag false, the first step is already the alternate format, here .m3u8 to .ts.
        assertEquals(Recover.Step(2, true, "http://h/live/a.ts"), Recover.next(0, false, "http://h/live/a.m3u8"))
        // After step 2 there is nothing left to try, and a /movie/ address has no alternate.
        assertNull(Recover.next(2, true, u))
        assertNull(Recover.alternate("http://h/movie/1.ts"))
    }

    @Test
    fun `qr matrix encodes the address`() {
        val m = Qr.matrix("http://lan.test:8080/?t=123456")
        assertTrue(m.all { it.size == m.size })
        // a finder pattern inside the four-module quiet zone
        assertTrue(!m[0][0] && m[4][4] && m[4][10] && !m[5][5] && m[6][6])
    }

    @Test
    fun `voice fails soft without a microphone and scripts windows dictation`() {
        val script = Voice.windowsScript("en", 5)
        // A language code becomes a full culture name, and the timeout is given in seconds.
        assertTrue(script.contains("CultureInfo('en-US')") && script.contains("FromSeconds(5)"))
        assertTrue(Voice.windowsScript("tr", 7).contains("tr-TR"))
        // With only an am folder in the tr model folder, listen returns null rather than throwing.
        File(Voice.voskModelDir("tr"), "am").mkdirs()
        assertNull(Voice.listen(Repository.defaultClient(), "tr", 1))
        // A model download cut off midway leaves no folder that would count as installed.
        val zip = java.io.ByteArrayOutputStream().also { b -> java.util.zip.ZipOutputStream(b).use { z ->
            z.putNextEntry(java.util.zip.ZipEntry("model/am/")); z.putNextEntry(java.util.zip.ZipEntry("model/am/final.mdl"))
            // Random bytes barely compress, so half of the archive ends inside final.mdl.
            z.write(java.util.Random(1).let { r -> ByteArray(20_000).also(r::nextBytes) }) } }.toByteArray()
        // Every request through this client gets a 200 whose body is the first half of the zip.
        val cut = Repository.defaultClient().newBuilder().addInterceptor { c -> okhttp3.Response.Builder().request(c.request())
            .protocol(okhttp3.Protocol.HTTP_1_1).code(200).message("OK").body(zip.copyOf(zip.size / 2).toResponseBody()).build() }.build()
        // Removing the en model makes listen fetch it through the cut client.
        Voice.voskModelDir("en").deleteRecursively()
        assertNull(Voice.listen(cut, "en", 1))
        assertFalse(File(Voice.voskModelDir("en"), "am").exists())
    }

    @Test
    fun `update installs automatically only with a sha256 over https`() {
        // 63 lowercase a plus F is 64 hex digits, so mixed case is accepted.
        val sha = "a".repeat(63) + "F"
        val e = UpdateEntry("k", "1.2", 12, "https://h/app.zip", sha)
        assertTrue(UpdateInfo(e, "").autoInstallable())
        assertFalse(UpdateInfo(e.copy(url = "http://h/app.zip"), "").autoInstallable())
        assertTrue(UpdateInfo(e.copy(url = "http://h/app.zip"), "").autoInstallable(allowHttp = true))
        // g is not a hex digit, and 65 digits is too long.
        assertFalse(UpdateInfo(e.copy(sha256 = sha.dropLast(1) + "g"), "").autoInstallable())
        assertFalse(UpdateParser.isSha256(sha + "0"))
    }

    @Test
    fun `texts fill slots and format sizes`() {
        // Arguments fill the slots in order, an unknown key comes back as itself, and the texts
        // checked here are Turkish.
        assertEquals("Kategori 3", AppText.get("stb_category_n", 3))
        assertEquals("a b", AppText.get("r17_stb_step_error", "a", "b"))
        assertEquals("no_such_key", AppText.get("no_such_key"))
        assertEquals("Kanal", AppText.get("x_channel"))
        // Negative sizes print ?, and sizes below 1,024 print in B. 1,536 is 1.5 KB. KB and MB
        // take one decimal and GB two; the expected strings use format so the locale's decimal
        // separator matches.
        assertEquals(listOf("?", "512 B", "%.1f KB".format(1.5), "%.1f MB".format(2.0), "%.2f GB".format(3.0)),
            listOf(-1L, 512L, 1536L, 2L shl 20, 3L shl 30).map { fmtBytes(it) })
    }
}
