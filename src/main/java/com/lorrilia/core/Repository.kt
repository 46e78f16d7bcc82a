/*
 * Turns a playlist into a Catalog by branching on its type (M3U, JSON, Xtream, MAC), then
 * `filtered` applies hide lists, import flags and name cleaning. When a playlist carries a valid
 * proxy, a cached bundle of clients built on a PlaylistNet client is used; otherwise the shared
 * default clients are. `headersFor` records playlist id to proxy in `via`, so `viaClient` returns
 * a client only for ids that `headersFor` has already seen. EPG comes from merged XMLTV sources or
 * from per-channel Xtream/MAC calls, and `nowNext` picks current and following programs.
 */
package com.lorrilia.core

import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Şu anki ve sıradaki programı döndürür. [shiftHours] sıfır değilse
 * programlar o kadar saat kaydırılarak değerlendirilir; kaydırma yalnız
 * burada uygulanır, listeye yazılmaz.
 */
fun List<EpgProgram>.nowNext(nowMs: Long, shiftHours: Int): Pair<EpgProgram?, EpgProgram?> {
    // The shift is applied to copies made for this call only, so the receiver list is left
    // untouched.
    val p = if (shiftHours == 0) this else map { it.shiftedByHours(shiftHours) }
    // Start is inclusive and end exclusive, so with a 10:00–11:00 program and now at 11:00 it is
    // not current, while one starting at 11:00 is.
    val i = p.indexOfFirst { nowMs < it.endMs && it.startMs <= nowMs }
    // "Next" is found by list position, so the result relies on the list being in start order.
    if (i < 0) return null to p.firstOrNull { it.startMs > nowMs }
    return p[i] to p.getOrNull(i + 1)
}

/**
 * Uygulamanın veri erişim katmanı: playlist yükleme, EPG ve yayın başlıkları.
 */
class Repository(val http: OkHttpClient = defaultClient()) {

    /**
     * These default clients use the base `http` and serve any playlist without a valid proxy.
     */
    val m3u = M3uParser(http)
    val xtream = XtreamClient(http)
    val stb = StbMacClient(http)
    val json = JsonListParser(http)

    /** Proxy yapılandırması başına istemci paketi (önbellekli). */
    private class Bundle(
        val m3u: M3uParser, val xtream: XtreamClient, val stb: StbMacClient,
        val json: JsonListParser, val http: OkHttpClient
    )
    /**
     * Keyed by ProxyConfig equality, so playlists with equal configs share one bundle.
     */
    private val bundles = ConcurrentHashMap<ProxyConfig, Bundle>()

    private fun bundleOf(cfg: ProxyConfig): Bundle = bundles.getOrPut(cfg) {
        val c = PlaylistNet.client(http, cfg)
        Bundle(M3uParser(c), XtreamClient(c), StbMacClient(c), JsonListParser(c), c)
    }

    /**
     * Returns null for a null playlist, no proxy or an invalid proxy, which sends callers to the
     * default clients.
     */
    private fun bundleFor(p: IptvPlaylist?): Bundle? {
        val cfg = p?.proxy ?: return null
        return if (cfg.valid) bundleOf(cfg) else null
    }

    fun xtreamFor(p: IptvPlaylist?) = bundleFor(p)?.xtream ?: xtream
    fun stbFor(p: IptvPlaylist?) = bundleFor(p)?.stb ?: stb
    fun httpFor(p: IptvPlaylist?) = bundleFor(p)?.http ?: http

    /** headersFor'da kaydedilen playlist.id → proxy eşlemesi; viaClient bununla
     *  o playlist'in proxy'li istemcisini döndürür. */
    private val via = ConcurrentHashMap<String, ProxyConfig>()
    /**
     * Null until `headersFor` has registered a proxy for this playlist id.
     */
    fun viaClient(playlistId: String): OkHttpClient? = via[playlistId]?.let { bundleOf(it).http }

    /** Bir playlist'i yükle ve görünürlük tercihlerini (kategori/kanal gizleme,
     *  canlı/VOD/dizi dahil-hariç) burada uygula. */
    suspend fun load(playlist: IptvPlaylist): Catalog = withContext(Dispatchers.IO) {
        // Playlist'e geçerli proxy atanmışsa onun istemcileri kullanılır.
        val b = bundleFor(playlist)
        // These locals shadow the properties, so every branch below uses the proxied client when
        // one exists.
        val m3u = b?.m3u ?: this@Repository.m3u
        val xtream = b?.xtream ?: this@Repository.xtream
        val stb = b?.stb ?: this@Repository.stb
        val json = b?.json ?: this@Repository.json
        when (playlist.type) {
            // Local paths are parsed from the file; anything else is fetched with the playlist's
            // User-Agent. A non-blank playlist EPG URL is appended and duplicates are dropped.
            PlaylistType.M3U -> localFile(playlist.url)?.let { f ->
                (f.inputStream().use { m3u.parseStream(it) })
                    .let { r ->
                        filtered(Catalog(playlist, r.categories, r.streams,
                            (r.epgUrls + listOfNotNull(playlist.epgUrl?.takeIf { it.isNotBlank() })).distinct()))
                    }
            } ?: m3u.parsePlaylistFull(playlist.url, playlist.userAgent).let { r ->
                filtered(Catalog(playlist, r.categories, r.streams,
                    (r.epgUrls + listOfNotNull(playlist.epgUrl?.takeIf { it.isNotBlank() })).distinct()))
            }
            // Unlike the M3U branch, the playlist EPG URL is added without a blank check.
            PlaylistType.JSON -> localFile(playlist.url)?.let { f ->
                (f.inputStream().use { json.parseStream(it) })
                    .let { r ->
                        filtered(Catalog(playlist, r.categories, r.streams,
                            (r.epgUrls + listOfNotNull(playlist.epgUrl)).distinct()))
                    }
            } ?: json.parsePlaylist(playlist.url, playlist.userAgent).let { r ->
                filtered(Catalog(playlist, r.categories, r.streams,
                    (r.epgUrls + listOfNotNull(playlist.epgUrl)).distinct()))
            }
            PlaylistType.XTREAM -> {
                // Its result is unused and it is not wrapped, so a failure here aborts the whole
                // load. Live import below is likewise unwrapped.
                xtream.getAccountInfo(playlist)
                val cats = mutableListOf<IptvCategory>()
                val streams = mutableListOf<IptvStream>()
                if (playlist.importLive) {
                    cats += xtream.getCategories(playlist, "get_live_categories", IptvContentType.LIVE)
                    streams += xtream.getLiveStreams(playlist, false)
                }
                if (playlist.importMovies) {
                    // If categories load but streams then throw, the categories already added stay
                    // in the list.
                    runCatching {
                        cats += xtream.getCategories(playlist, "get_vod_categories", IptvContentType.MOVIE)
                        streams += xtream.getVodStreams(playlist)
                    }.onFailure { System.err.println("Xtream film: ${it.message}") }
                }
                if (playlist.importSeries) {
                    runCatching {
                        cats += xtream.getCategories(playlist, "get_series_categories", IptvContentType.SERIES)
                        streams += xtream.getSeries(playlist)
                    }.onFailure { System.err.println("Xtream dizi: ${it.message}") }
                }
                // The playlist's own EPG comes first, then the provider's xmltv.php with
                // URL-encoded credentials.
                val base = XtreamClient.cleanBaseUrl(playlist.url)
                val epg = listOfNotNull(
                    playlist.epgUrl?.takeIf { it.isNotBlank() },
                    "$base/xmltv.php?username=${enc(playlist.username)}&password=${enc(playlist.password)}"
                )
                filtered(Catalog(playlist, cats, streams, epg))
            }
            PlaylistType.MAC -> {
                // Per-category failures are collected and only become an error when no channel
                // loaded at all. In that case the first message is thrown.
                val fails = ArrayList<String>()
                val chans = stb.loadChannels(playlist, {}, { t, e -> fails += "$t: ${e.message}" })
                if (chans.isEmpty() && fails.isNotEmpty()) {
                    throw Exception(fails.first())
                }
                // The category id doubles as the name. Dedup uses id and type concatenated as a
                // string.
                val cats = chans.map { IptvCategory(it.categoryId, it.categoryId, it.type) }
                    .distinctBy { it.id + it.type }
                filtered(Catalog(playlist, cats, chans, emptyList()))
            }
        }
    }

    /**
     * Null becomes an empty string, so the query parameter is still present.
     */
    private fun enc(s: String?) = URLEncoder.encode(s ?: "", "UTF-8")

    /** Görünürlük filtrelerini uygula. */
    private fun filtered(c: Catalog): Catalog {
        val p = c.playlist
        // Null hide lists act as empty sets.
        val hiddenCats = p.hiddenCategories?.toSet() ?: emptySet()
        val hiddenCh = p.hiddenChannels?.toSet() ?: emptySet()
        val streams = c.streams.filter { s ->
            when {
                // Import flags are checked again per stream, since M3U/JSON sources can hold every
                // type.
                s.type == IptvContentType.LIVE && !p.importLive -> false
                s.type == IptvContentType.MOVIE && !p.importMovies -> false
                s.type == IptvContentType.SERIES && !p.importSeries -> false
                s.categoryId in hiddenCats -> false
                s.streamId in hiddenCh -> false
                else -> true
            }
        }.let { list ->
            // Prefiks/ön-ek temizliği — yalnız açıksa. Adı değişmeyen yayın olduğu gibi kalır.
            if (!p.prefixAuto && p.prefixRegex.isNullOrBlank()) list
            else list.map {
                // A custom pattern is passed with a "regex:" prefix alongside the auto-strip flag.
                val cleaned = ChannelEdits.cleanName(it.name, ChannelEdits(autoStrip = p.prefixAuto,
                    stripPrefixes = listOfNotNull(p.prefixRegex?.takeIf { r -> r.isNotBlank() }?.let { r -> "regex:$r" })))
                // Unchanged streams keep their original instance.
                if (cleaned == it.name) it else it.copy(name = cleaned)
            }
        }
        // Categories are filtered by hidden id only, so a category may remain with no visible
        // streams.
        return Catalog(
            p,
            c.categories.filter { it.id !in hiddenCats },
            streams,
            c.epgUrls
        )
    }

    /**
     * STB/MAC akış adresini create_link ile çöz; diğer adresler olduğu gibi döner.
     */
    suspend fun resolveUrl(playlist: IptvPlaylist, url: String): String = withContext(Dispatchers.IO) {
        // Non-null only for the STB stream URL form, which is then resolved through the playlist's
        // (possibly proxied) STB client.
        val ref = StbMacClient.parseStreamUrl(url)
        if (ref != null) stbFor(playlist).createLink(playlist, ref.type, ref.cmd, ref.series) else url
    }

    companion object {
        /** Proxy'li playlist kimliğini taşıyan istek başlığı (bkz. headersFor, viaClient). */
        const val VIA_HEADER = "X-Lorrilia-Via"

        /**
         * Allows 20 s to connect and 60 s per read, and follows HTTP and HTTPS redirects.
         */
        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .followRedirects(true).followSslRedirects(true).build()

        /**
         * Takes the first 10 characters of a random UUID; these include the hyphen at index 8.
         */
        fun newId(): String = UUID.randomUUID().toString().take(10)

        /** Yerel dosyaya çözer: `file://` adresi ya da (varsa) düz yol.
         *  Başka şemalı adresler (`http(s)` vb.) null döner. */
        fun localFile(url: String): File? {
            val u = url.trim()
            return when {
                u.startsWith("file://", ignoreCase = true) ->
                    runCatching { File(URI(u.replace(" ", "%20"))) }.getOrNull()
                u.contains("://") -> null
                else -> File(u).takeIf { it.exists() }
            }
        }
    }

    /** Çok kaynaklı EPG: verilen XMLTV kaynaklarını (yerel dosya ya da URL) getir,
     *  ayrıştır ve EpgData.merge ile birleştir. */
    suspend fun loadEpg(
        urls: List<String>,
        ua: String? = null,
        clientOf: (String) -> OkHttpClient = { http }
    ): EpgData =
        withContext(Dispatchers.IO) {
            // Duplicate URLs are removed first. Each source's failure is logged and skipped, so an
            // empty or all-failing list merges nothing.
            val parts = urls.distinct().mapNotNull { u ->
                // Hatalı kaynak atlanır, diğerleri yine yüklenir.
                runCatching {
                    // Local files skip HTTP. Remote fetches fall back to the M3U default
                    // User-Agent and use the client chosen by `clientOf` for that URL.
                    localFile(u)?.let { f -> f.inputStream().use { XmltvParser.parse(it) } }
                        ?: Request.Builder().url(u).header("User-Agent", ua ?: M3uParser.DEFAULT_USER_AGENT)
                            .build().let { req ->
                                // Kaynağa göre istemci (proxy'li olabilir).
                                clientOf(u).newCall(req).execute().use { r ->
                                    if (!r.isSuccessful) error("HTTP ${r.code}")
                                    // A non-2xx status throws inside `runCatching`, so that source
                                    // is dropped.
                                    XmltvParser.parse(r.body!!.byteStream())
                                }
                            }
                }.onFailure { System.err.println("EPG yuklenemedi ($u): ${it.message}") }.getOrNull()
            }
            EpgData.merge(parts)
        }

    /** Kanalın program akışı (yalnız Xtream/MAC; hata olursa boş liste). */
    suspend fun channelEpg(playlist: IptvPlaylist, stream: IptvStream): List<EpgProgram> =
        runCatching {
            when (playlist.type) {
                // Xtream ids are stored with an "x_live_" prefix that the API call must not see;
                // MAC ids are passed whole.
                PlaylistType.XTREAM -> xtreamFor(playlist).getEpg(playlist, stream.streamId.removePrefix("x_live_"))
                PlaylistType.MAC -> stbFor(playlist).getEpg(playlist, stream.streamId)
                else -> emptyList()
            }
        }.getOrDefault(emptyList())

    /** Bir yayın için ağ başlıkları. User-Agent/Referer/Origin + özel başlıklar.
     *  Proxy'li playlist'te kimliği [VIA_HEADER] ile eklenir; proxy'siz içerikte bu başlık yok. */
    fun headersFor(playlist: IptvPlaylist?, s: IptvStream): Map<String, String> = buildMap<String, String> {
        // Side effect: remembers this playlist's proxy so a later `viaClient(playlist.id)` can
        // find it.
        if (playlist != null && bundleFor(playlist) != null) {
            // Proxy'li playlist: viaClient için kaydet ve kimlik başlığını ekle.
            via[playlist.id] = playlist.proxy!!
            put(VIA_HEADER, playlist.id)
        }
        (s.userAgent ?: playlist?.userAgent)?.takeIf { it.isNotBlank() }?.let { put("User-Agent", it) }
        // A stream's User-Agent wins over the playlist's, and blank values are never sent.
        s.referer?.takeIf { it.isNotBlank() }?.let { put("Referer", it) }
        s.origin?.takeIf { it.isNotBlank() }?.let { put("Origin", it) }
        // `putIfAbsent` keeps custom headers from overriding the via, User-Agent, Referer or
        // Origin entries set above.
        s.headers?.forEach { (k, v) -> putIfAbsent(k, v) }
    }
}
