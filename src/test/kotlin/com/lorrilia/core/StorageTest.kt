/*
 * Tests Store persistence in a JUnit temporary directory. The areas covered are playlists with
 * sealed secrets, settings and preferences, profiles with favorites, history and resume points,
 * encrypted and plain backups, recent links with LinkTools, and local media scanning with M3U
 * lists. Several checks open a new Store(dir) on the same directory, which proves the data was
 * written to disk and not only held in memory. The helper rangeAnswer fakes a partial-content
 * reply for the link tester.
 */
package com.lorrilia.core

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class StorageTest {
    @TempDir lateinit var dir: File
    /**
     * lazy is required because JUnit injects dir after the instance is built; an eager initializer
     * would read the lateinit before it is set.
     */
    private val store by lazy { Store(dir) }
    /**
     * pl carries secrets in three places: the token query value, the password and the proxy
     * password. The backup test checks each of them.
     */
    private val pl = IptvPlaylist("x1", "X", PlaylistType.XTREAM, "http://h/?token=tok9", "u", "secret1",
        proxy = ProxyConfig(host = "px", port = 8080, user = "pu", pass = "proxypass"))

    @Test
    fun `playlists keep secrets sealed on disk and open in memory`() {
        store.addPlaylist(pl)
        store.addPlaylist(pl.copy(id = "x2", password = null, proxy = null))
        val disk = File(dir, "playlists.json").readText()
        // Neither secret may appear as plain text in the file, yet playlists() must return them
        // equal to the originals.
        assertFalse("\"secret1\"" in disk || "proxypass" in disk)
        assertEquals(listOf(pl, pl.copy(id = "x2", password = null, proxy = null)), store.playlists())
        store.removePlaylist("x1")
        assertEquals(listOf("x2"), store.playlists().map { it.id })
        // A string that was never sealed opens to itself.
        assertEquals("plain", SecretBox.open("plain"))
    }

    @Test
    fun `settings and preferences update and persist`() {
        assertEquals(Settings(), store.settings())
        store.updateSettings { it.copy(epgShiftHours = 2, language = "en") }
        // A new Store on the same directory sees the change, so updateSettings persists.
        assertEquals(2, Store(dir).settings().epgShiftHours)
        val prefs = PrefsStore(store)
        assertEquals("HOME", prefs.get().startScreen)
        // update returns the updated preferences.
        assertEquals("LIVE", prefs.update { it.copy(startScreen = "LIVE") }.startScreen)
        assertEquals("LIVE", PrefsStore(Store(dir)).get().startScreen)
    }

    @Test
    fun `profiles and their data`() {
        assertEquals(listOf("default"), store.profiles().map { it.id })
        val kid = store.addProfile(" Kid ", isChild = true)
        store.updateProfile(kid.copy(name = "Kiddo"))
        // The default profile comes first, followed by the renamed child profile.
        assertEquals(listOf("Ben", "Kiddo"), store.profiles().map { it.name })
        // toggleFavorite returns true when it adds the key and false when it removes it.
        assertTrue(store.toggleFavorite(kid.id, "k1"))
        assertFalse(store.toggleFavorite(kid.id, "k1"))
        // The history goes a, then b, then a again with limit 2. The repeat moves "a" to the front
        // instead of duplicating it, giving [a, b].
        store.addHistory(kid.id, "a", "A"); store.addHistory(kid.id, "b", "B"); store.addHistory(kid.id, "a", "A", limit = 2)
        store.saveResume(kid.id, "m", 60_000, 600_000, "Movie")
        // Only "m" is expected in resume, so a position of 5_000 out of 600_000 is not stored.
        store.saveResume(kid.id, "n", 5_000, 600_000, "Short")
        store.editProfileData(kid.id) { it.favorites.add("k9") }
        val d = store.profileData(kid.id)
        assertEquals(listOf("a", "b"), d.history.map { it.key })
        assertEquals(setOf("m"), d.resume.keys)
        // k1 was toggled off, so k9 from editProfileData is the only favorite.
        assertEquals(listOf("k9"), d.favorites)
        store.saveResume(kid.id, "m", 590_000, 600_000, "Movie")
        store.clearHistory(kid.id)
        // After a near-end resume save and clearHistory, both resume and history are expected to
        // be empty.
        assertTrue(store.profileData(kid.id).let { it.resume.isEmpty() && it.history.isEmpty() })
        // Removing "default" is expected to leave it in place.
        store.removeProfile(kid.id); store.removeProfile("default")
        assertEquals(listOf("default"), store.profiles().map { it.id })
        // Removing a profile also deletes its data file.
        assertFalse(File(dir, "profile_${kid.id}.json").exists())
    }

    @Test
    fun `backup round trip with and without secrets`() {
        store.addPlaylist(pl)
        store.toggleFavorite("default", "k1")
        val enc = Backup.create(store, includeSecrets = true, password = "longpass1")
        assertTrue(Backup.isEncrypted(enc))
        assertFalse("secret1" in enc)
        val other = Store(File(dir, "other"))
        // A wrong password is expected to throw IllegalArgumentException.
        assertThrows<IllegalArgumentException> { Backup.restore(other, enc, "wrongpass") }
        Backup.restore(other, enc, "longpass1")
        assertEquals(listOf(pl), other.playlists())
        // Secrets restored from a backup are sealed again on disk.
        assertFalse("secret1" in File(other.directory, "playlists.json").readText())
        assertEquals(listOf("k1"), other.profileData("default").favorites)
        val plain = Backup.create(store, includeSecrets = false)
        assertFalse(Backup.isEncrypted(plain) || "secret1" in plain || "proxypass" in plain || "tok9" in plain)
        Backup.restore(other, plain)
        // A backup without secrets drops the password and proxy and empties the token value while
        // keeping "token=" in the address; lastUpdated is carried over.
        assertEquals(listOf(IptvPlaylist("x1", "X", PlaylistType.XTREAM, "http://h/?token=", lastUpdated = pl.lastUpdated)),
            other.playlists())
        // Eight characters pass and seven fail, so eight is the minimum length.
        assertTrue(Backup.validPassword("12345678", "12345678"))
        assertFalse(Backup.validPassword("1234567", "1234567"))
        // A backup whose app field names another app is rejected.
        assertThrows<IllegalArgumentException> { Backup.restore(other, """{"app":"OTHER","data":{}}""") }
    }

    @Test
    fun `recent links are kept and tested`() {
        val links = LinkStore(store)
        links.add(LinkEntry("http://a/1.m3u8", pinned = true)); links.add(LinkEntry("http://a/2.mpd")); links.add(LinkEntry("http://a/3"))
        // The pinned link comes first, then unpinned links newest first: 3 before 2.
        assertEquals(listOf("http://a/1.m3u8", "http://a/3", "http://a/2.mpd"), links.all().map { it.url })
        links.remove("http://a/3"); links.clear()
        // clear removes only unpinned links.
        assertEquals(listOf("http://a/1.m3u8"), links.all().map { it.url })
        assertTrue(LinkTools.valid("rtsp://cam/1")); assertFalse(LinkTools.valid("ftp://x/y"))
        // Subtitle detection ignores letter case and the query string.
        assertTrue(LinkTools.isSubtitle("http://a/s.SRT?x=1"))
        assertEquals(listOf("HLS", "DASH", "Progresif"), listOf("a.m3u8?t=1", "b.mpd", "c.mp4").map { LinkTools.detectFormat(it) })
        val e = LinkEntry("", ua = "VLC", origin = "http://o", headers = "X-A: 1\nbad\nUser-Agent: Mine")
        // The line "bad" has no colon and is dropped. The explicit User-Agent header wins over ua,
        // and origin fills both Origin and Referer.
        assertEquals(mapOf("User-Agent" to "Mine", "Origin" to "http://o", "Referer" to "http://o", "X-A" to "1"), LinkTools.headersOf(e))
        val server = mockServer { r -> rangeAnswer(r.getHeader("X-A")) }
        val res = LinkTools.test(Repository.defaultClient(), e.copy(url = server.url("/live.m3u8").toString()))
        // The size 5000 comes from the total in "bytes 0-1023/5000", and 206 proves the entry's
        // X-A header was sent.
        assertEquals(206, res.code); assertEquals("HLS", res.format); assertEquals(5000L, res.size)
        assertEquals("404: adres bulunamadı", LinkTools.describe(404))
        // Nothing listens on localhost port 1, so the connection fails.
        assertEquals("Bağlanılamadı", LinkTools.test(Repository.defaultClient(), e.copy(url = "http://localhost:1/x")).message)
        server.shutdown()
    }

    @Test
    fun `local media scan, m3u export and import, media lists`() {
        val media = File(dir, "media").apply { mkdirs() }
        File(media, "a.MP4").writeText("v"); File(media, "b.mp3").writeText("a"); File(media, "c.txt").writeText("t")
        File(media, "skip").mkdirs(); File(media, "skip/d.mkv").writeText("v")
        // The hidden folder is skipped and c.txt is not media. The upper-case .MP4 still counts as
        // video, and b.mp3 counts as not video.
        val found = MediaScan.scan(listOf(media.path), hidden = listOf(File(media, "skip").absolutePath))
        assertEquals(setOf("a" to true, "b" to false), found.map { it.name to it.video }.toSet())
        val list = MediaList("l1", "Mine", found.map { it.path }.sorted().toMutableList())
        // Exporting to M3U and importing the result back returns the same paths.
        assertEquals(list.paths, MediaScan.importM3u(MediaScan.exportM3u(list)))
        MediaListStore(store).save(listOf(list))
        assertEquals(listOf(list), MediaListStore(Store(dir)).all())
    }
}

/**
 * Answers 206 only when the X-A header equals "1", otherwise 400, so a 206 shows the custom header
 * reached the server.
 */
private fun rangeAnswer(xa: String?) = okhttp3.mockwebserver.MockResponse().setResponseCode(if (xa == "1") 206 else 400)
    .setHeader("Content-Range", "bytes 0-1023/5000").setHeader("Content-Type", "application/vnd.apple.mpegurl").setBody("x")
