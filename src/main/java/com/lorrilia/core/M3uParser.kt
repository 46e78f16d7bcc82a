/*
 * Downloads or reads an M3U/M3U8 playlist and turns it into categories, streams and guide (EPG)
 * URLs. parsePlaylistFull fetches the list over OkHttp and hands the body to parseStream, which
 * feeds lines to parseLines. parseLines keeps per-entry state that tag lines (#EXTINF, #EXTGRP,
 * #EXTVLCOPT, #EXTHTTP, #KODIPROP) fill in and that the next URL line consumes and then resets.
 * The companion helpers split EXTINF attributes, pull request headers out of URLs, build
 * deterministic IDs and guess whether an entry is live, a movie or a series.
 */
package com.lorrilia.core

import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URLDecoder
import kotlin.math.roundToInt

class M3uParser(private val client: OkHttpClient) {
    /**
     * Playback URL with the request headers that were embedded in it; url is empty when the input
     * was blank.
     */
    data class ParsedUrlData(
        val url: String,
        val userAgent: String? = null,
        val referer: String? = null,
        val origin: String? = null,
        val headers: Map<String, String> = emptyMap()
    ) {
        /**
         * Builds headers for a request: the entry's own User-Agent wins over defaultUserAgent, and
         * blank values are dropped. Because headers is applied last, a key in it with the exact
         * same spelling replaces the named header set above.
         */
        fun requestHeaders(defaultUserAgent: String? = null): Map<String, String> = buildMap {
            (userAgent?.takeIf { it.isNotBlank() } ?: defaultUserAgent?.takeIf { it.isNotBlank() })?.let { put("User-Agent", it) }
            referer?.takeIf { it.isNotBlank() }?.let { put("Referer", it) }
            origin?.takeIf { it.isNotBlank() }?.let { put("Origin", it) }
            putAll(headers)
        }
    }

    data class ParseResult(
        val categories: List<IptvCategory>,
        val streams: List<IptvStream>,
        val epgUrls: List<String>
    )

    private fun cleanUrl(rawUrl: String): String {
        var value = rawUrl.trim()
        if (value.isEmpty()) return value
        // protocol-less: assume http
        if (!value.contains("://")) value = "http://$value"
        return value
    }

    /**
     * Runs on the IO dispatcher because execute() blocks. listUserAgent is used only when the
     * playlist URL carries no User-Agent of its own; blank values fall back to DEFAULT_USER_AGENT.
     */
    suspend fun parsePlaylistFull(rawUrl: String, listUserAgent: String? = null): ParseResult = withContext(Dispatchers.IO) {
        val parsed = parseUrlAndHeaders(cleanUrl(rawUrl))
        val requestBuilder = Request.Builder()
            .url(parsed.url)
            .header("Accept", "*/*")
        val ua = listUserAgent?.takeIf { it.isNotBlank() } ?: DEFAULT_USER_AGENT
        parsed
            .requestHeaders(ua)
            .forEach { (name, value) -> requestBuilder.header(name, value) }
        // Parsing happens inside use so the body stream is still open; the response is closed once
        // parsing finishes or throws.
        client.newCall(requestBuilder.build()).execute().use { response ->
            if (!response.isSuccessful) {
                // Non-2xx codes become an exception with a localized message: 401 and 403 share
                // one text, 404 has its own, anything else reports the code.
                throw Exception(
                    when (response.code) {
                        401, 403 -> AppText.get("err_m3u_denied", response.code)
                        404 -> AppText.get("err_m3u_404")
                        else -> AppText.get("err_m3u_failed", response.code)
                    }
                )
            }
            val stream = response.body?.byteStream() ?: throw Exception(AppText.get("err_empty_response"))
            parseStream(stream)
        }
    }

    /**
     * Decodes as UTF-8 through a 64 KiB buffer; useLines closes the reader when parseLines returns
     * or throws.
     */
    fun parseStream(input: InputStream): ParseResult {
        return BufferedReader(InputStreamReader(input, Charsets.UTF_8), 65536).useLines { lines ->
            parseLines(lines)
        }
    }

    /**
     * Tag lines update the pending-entry variables below; the first non-comment line then creates
     * one stream from them and clears them, so tags never carry over to the following entry.
     */
    fun parseLines(lines: Sequence<String>): ParseResult {
        val streams = ArrayList<IptvStream>(4096)
        val categoryMap = LinkedHashMap<String, IptvCategory>()
        val epgUrls = LinkedHashSet<String>()

        var attrs: Map<String, String> = emptyMap()
        var title = ""
        var extGroup: String? = null
        var vlcUa: String? = null
        var vlcReferer: String? = null
        var vlcOrigin: String? = null
        val vlcHeaders = LinkedHashMap<String, String>()
        var drmScheme: String? = null
        var drmLicense: String? = null
        var sawExtInf = false
        var isFirst = true
        // Shift from the #EXTM3U header, in the units parseShiftMinutes returns; it is added to
        // every live entry's own shift.
        var headerShiftMin = 0

        for (line in lines) {
            val text = if (isFirst) {
                isFirst = false
                // Only the first line can carry a UTF-8 byte order mark, which would otherwise
                // hide a leading #EXTM3U.
                line.trim().removePrefix("\uFEFF")
            } else {
                line.trim()
            }
            if (text.isEmpty()) continue

            if (text.startsWith("#EXTM3U", true)) {
                // A colon is inserted so splitExtInf finds the attribute body even in the common
                // "#EXTM3U url-tvg=..." form that has no colon.
                val header = splitExtInf("#EXTM3U:" + text.substring(7)).first
                listOf("url-tvg", "x-tvg-url", "tvg-url").forEach { key ->
                    header[key]?.let { raw ->
                        epgUrls.addAll(raw.split(EPG_URL_SPLIT).map { it.trim() }.filter { it.startsWith("http", true) })
                    }
                }
                headerShiftMin = parseShiftMinutes(header["tvg-shift"])
                continue
            }
            if (text.startsWith("#EXTINF", true)) {
                // A later #EXTINF before any URL replaces the earlier attributes and title instead
                // of merging with them.
                val pair = splitExtInf(text)
                attrs = pair.first
                title = pair.second
                sawExtInf = true
                continue
            }
            // #EXTGRP standard: "#EXTGRP:Spor"
            if (text.startsWith("#EXTGRP:", true)) {
                extGroup = text.substring(8).trim().takeIf { it.isNotEmpty() }
                continue
            }
            // Only four VLC options are understood; other keys and options without '=' are
            // ignored.
            if (text.startsWith("#EXTVLCOPT:", true)) {
                val opt = text.substring(11).trim()
                val sep = opt.indexOf('=')
                if (sep >= 0) {
                    val k = opt.substring(0, sep).trim()
                    val v = opt.substring(sep + 1).trim()
                    when {
                        k.equals("http-user-agent", true) -> vlcUa = v
                        k.equals("http-referrer", true) || k.equals("http-referer", true) -> vlcReferer = v
                        k.equals("http-origin", true) -> vlcOrigin = v
                        k.equals("http-cookie", true) -> vlcHeaders["Cookie"] = v
                    }
                }
                continue
            }
            if (text.startsWith("#EXTHTTP:", true)) {
                // Invalid JSON or a non-object is swallowed by runCatching, so a bad #EXTHTTP line
                // is skipped without failing the playlist.
                runCatching {
                    val json = JsonParser.parseString(text.substring(9).trim()).asJsonObject
                    json.entrySet().forEach { (k, v) ->
                        val value = if (v.isJsonPrimitive) v.asString else v.toString()
                        when {
                            k.equals("user-agent", true) -> vlcUa = value
                            k.equals("referer", true) || k.equals("referrer", true) -> vlcReferer = value
                            k.equals("origin", true) -> vlcOrigin = value
                            else -> vlcHeaders[k] = value
                        }
                    }
                }
                continue
            }
            if (text.startsWith("#KODIPROP:", true)) {
                val prop = text.substring(10).trim()
                val sep = prop.indexOf('=')
                if (sep >= 0) {
                    // Keys are matched by suffix, so both "inputstream.adaptive.license_type" and
                    // a bare "license_type" set the DRM scheme.
                    val key = prop.substring(0, sep).trim().lowercase()
                    val value = prop.substring(sep + 1).trim()
                    when {
                        key.endsWith("license_type") || key.endsWith("drm") -> drmScheme = value.lowercase()
                        key.endsWith("license_key") -> drmLicense = value
                        key.endsWith("stream_headers") || key.endsWith("manifest_headers") -> {
                            parseHeaderString(value).forEach { (k, v) ->
                                when {
                                    k.equals("User-Agent", true) -> vlcUa = v
                                    k.equals("Referer", true) -> vlcReferer = v
                                    k.equals("Origin", true) -> vlcOrigin = v
                                    else -> vlcHeaders[k] = v
                                }
                            }
                        }
                    }
                }
                continue
            }
            // Any other comment or unknown directive is skipped without touching the pending
            // entry.
            if (text.startsWith("#")) continue

            val parsed = parseUrlAndHeaders(text)
            val url = parsed.url
            // A line that is not a supported URL still ends the entry: the pending tags are
            // cleared so they cannot attach to the next URL.
            if (url.isEmpty() || !isSupportedUrl(url)) {
                attrs = emptyMap()
                title = ""
                extGroup = null
                vlcUa = null
                vlcReferer = null
                vlcOrigin = null
                vlcHeaders.clear()
                drmScheme = null
                drmLicense = null
                sawExtInf = false
                continue
            }

            val tvgName = attrs["tvg-name"]?.takeIf { it.isNotBlank() }
            val name = title.ifBlank { tvgName ?: "" }.ifBlank { decode(url.substringBefore('?').substringAfterLast('/')).ifBlank { AppText.get("m3u_stream_n", streams.size + 1) } }
            val group = (attrs["group-title"]?.takeIf { it.isNotBlank() } ?: extGroup ?: AppText.get("x_other")).trim()
            val logo = (attrs["tvg-logo"] ?: attrs["logo"] ?: attrs["tvg-logo-small"])?.takeIf { it.isNotBlank() }
            val type = detectContentType(group, name, url, logo, attrs["tvg-type"] ?: attrs["type"])
            // The type is part of the key, so a group named the same for live and movie entries
            // yields two separate categories.
            val categoryKey = "${type.name}|$group"
            // stableId makes the category ID the same on every reload of the same playlist.
            val category = categoryMap.getOrPut(categoryKey) { IptvCategory(id = stableId("cat_", categoryKey), name = group, type = type) }

            // per-URL options override EXTVLCOPT/KODIPROP
            val hdrs = LinkedHashMap<String, String>().apply {
                putAll(vlcHeaders)
                putAll(parsed.headers)
            }
            // Catch-up mode order: explicit catchup or catchup-type (lowercased), else "default"
            // when a catchup-source exists, else "shift" when timeshift is a positive integer,
            // else null.
            val catchupSource = attrs["catchup-source"]?.takeIf { it.isNotBlank() }
            val catchupMode = (attrs["catchup"] ?: attrs["catchup-type"]).orEmpty().ifBlank { null }?.lowercase()
                ?: if (catchupSource != null) "default" else attrs["timeshift"]?.toIntOrNull()?.takeIf { it > 0 }?.let { "shift" }
            // Days come from catchup-days, timeshift or tvg-rec, negatives clamped to 0; when none
            // parses, a mode implies 1 day. Example: timeshift="3" gives mode "shift" and 3 days.
            val catchupDays = (attrs["catchup-days"] ?: attrs["timeshift"] ?: attrs["tvg-rec"])?.toIntOrNull()?.coerceAtLeast(0)
                ?: if (catchupMode != null) 1 else 0
            // Header precedence per field: values embedded in the URL first, then EXTINF
            // attributes, then the VLC/HTTP/Kodi tag values.
            streams.add(
                IptvStream(
                    streamId = stableId("m3u_", url, name),
                    name = name,
                    logoUrl = logo,
                    streamUrl = url,
                    categoryId = category.id,
                    type = type,
                    userAgent = parsed.userAgent ?: attrs["user-agent"] ?: attrs["http-user-agent"] ?: vlcUa,
                    referer = parsed.referer ?: attrs["referrer"] ?: attrs["http-referrer"] ?: attrs["referer"] ?: vlcReferer,
                    origin = parsed.origin ?: vlcOrigin,
                    headers = hdrs.ifEmpty { null },
                    year = if ('(' in name) YEAR_REGEX.find(name)?.value?.trim('(', ')') else null,
                    epgChannelId = attrs["tvg-id"]?.takeIf { it.isNotBlank() },
                    tvgName = tvgName,
                    channelNumber = attrs["tvg-chno"]?.toIntOrNull() ?: attrs["channel-number"]?.toIntOrNull(),
                    catchupDays = catchupDays,
                    catchupMode = catchupMode,
                    catchupSource = catchupSource,
                    drmScheme = drmScheme,
                    drmLicense = drmLicense,
                    timeshiftHours = if (type == IptvContentType.LIVE) headerShiftMin + parseShiftMinutes(attrs["tvg-shift"]) else 0
                )
            )
            // Reset after a stream is built so the next entry starts from empty state.
            attrs = emptyMap()
            title = ""
            extGroup = null
            vlcUa = null
            vlcReferer = null
            vlcOrigin = null
            vlcHeaders.clear()
            drmScheme = null
            drmLicense = null
            sawExtInf = false
        }

        // categoryMap is filled only together with streams, so this fails when neither a stream
        // nor a guide URL was found.
        if (streams.isEmpty() && epgUrls.isEmpty() && categoryMap.isEmpty()) {
            throw Exception(AppText.get("m3u_not_valid"))
        }
        return ParseResult(categoryMap.values.toList(), streams, epgUrls.toList())
    }

    companion object {
        const val DEFAULT_USER_AGENT: String = "IPTVSmartersPlayer"
        /**
         * Sentinel meaning no quote is currently open in splitExtInf.
         */
        private const val NO_QUOTE = '\u0000'
        private val SUPPORTED_SCHEMES = listOf("http://", "https://", "rtsp://", "rtsps://", "udp://", "rtp://", "mms://", "mmsh://", "file://", "content://")
        /**
         * Case-insensitive prefix test against SUPPORTED_SCHEMES; anything else is dropped by
         * parseLines.
         */
        fun isSupportedUrl(url: String) = SUPPORTED_SCHEMES.any { url.startsWith(it, ignoreCase = true) }
        private val EPG_URL_SPLIT = Regex("[,\\s]+")
        internal val ATTR_REGEX = Regex("([A-Za-z0-9_\\-:.]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s,\"'][^\\s,\"]*))")
        private val SERIES_NAME_REGEX = Regex("""(?i)\bS\d{1,3}\s*[._ -]?\s*E\d{1,4}\b|\b\d{1,2}\s*x\s*\d{1,3}\b|\d+\.\s*sezon|\d+\.\s*bölüm|sezon\s*\d+|bölüm\s*\d+|season\s*\d+|episode\s*\d+""")
        private val YEAR_REGEX = Regex("""\((19|20)\d\d\)""")
        private val MOVIE_NAME_REGEX = Regex("""(?i)\((19|20)\d\d\)|\b(1080p|720p|2160p|4k|uhd|bluray|web-dl|webrip|hdrip|brrip|dvdrip)\b|pixeldrain|jetfilmizle""")

        private val VOD_GENRES = listOf("film", "movie", "cinema", "sinema", "vod", "vizyon", "netflix", "disney", "bluray", "blu-ray", "aile", "family", "aksiyon", "action", "animasyon", "animation", "bilim kurgu", "sci-fi", "biyografi", "dram", "drama", "fantastik", "fantasy", "gerilim", "thriller", "gizem", "mystery", "korku", "horror", "komedi", "comedy", "macera", "adventure", "müzikal", "polisiye", "crime", "romantik", "romance", "savaş", "tarih", "western", "yeşilçam", "pixeldrain", "jetfilmizle", "4k film", "boxset")
        private val SERIES_GROUPS = listOf("dizi", "series", "serie", "season", "sezon", "bölüm", "episode", "anime", "shows", "tv show")
        private val LIVE_GROUPS = listOf("canli", "live", "spor", "sport", "haber", "news", "ulusal", "radyo", "radio", "kanal", "channel", "tv", "çocuk", "cocuk", "kids", "müzik", "muzik", "music", "belgesel", "documentary", "24/7", "7/24", "hd", "fhd", "uhd", "ppv", "event")

        // FNV-1a 64 bit; her parçadan sonra '|' ayracı karıştırılır.
        fun stableId(prefix: String, vararg parts: String?): String {
            var hash = -3750763034362895579L
            parts.forEach { part ->
                (part ?: "").forEach { ch ->
                    hash = hash xor ch.code.toLong()
                    hash *= 1099511628211L
                }
                hash = hash xor 0x7cL
                hash *= 1099511628211L
            }
            return prefix + java.lang.Long.toHexString(hash)
        }

        /**
         * Decodes only when a '%' is present, and returns the input unchanged if decoding throws
         * on a malformed escape.
         */
        private fun decode(value: String) = try { if ('%' in value) URLDecoder.decode(value, "UTF-8") else value } catch (_: Exception) { value }

        // "3" / "3.5" / "-2" → minutes; ignore garbage
        internal fun parseShiftMinutes(raw: String?): Int {
            // Accepts a comma as decimal point; values are clamped to ±12 before scaling. Example:
            // "3,5" gives 210, "20" gives 720, a non-number gives 0.
            val v = raw?.trim()?.replace(',', '.')?.toDoubleOrNull() ?: return 0
            return (v.coerceIn(-12.0, 12.0) * 60).roundToInt()
        }

        /**
         * Returns the attribute map and the title after the first comma that is outside quotes.
         * Example: -1 tvg-name="A, B",Title yields tvg-name "A, B" and title "Title"; with no
         * comma the title is empty.
         */
        fun splitExtInf(line: String): Pair<Map<String, String>, String> {
            val body = line.substringAfter(':', "")
            var quote = NO_QUOTE
            var comma = -1
            for (i in body.indices) {
                val c = body[i]
                when {
                    // Inside a quote only the matching closing character matters, so commas in
                    // quoted values are not taken as the title separator.
                    quote != NO_QUOTE -> if (c == quote) quote = NO_QUOTE
                    else -> when {
                        // tırnağın AÇILMASI: yalnız bir değerin başında (= ardından tırnak).
                        c == '"' || (c == '\'' && isValueStart(body, i)) -> quote = c
                        c == ',' -> { comma = i; break }
                    }
                }
            }
            val rawAttrs = if (comma >= 0) body.substring(0, comma) else body
            val parsedTitle = if (comma >= 0) body.substring(comma + 1).trim() else ""
            return parseAttributes(rawAttrs) to parsedTitle
        }

        // Bu indeks bir attribute DEĞER başlangıcı mı? (ardından boşluk hariç "=" ile başlar:
        // group-title='...',tvg-name='...'). Kesme işareti (s', expert's) böyle bakınca hayır.
        private fun isValueStart(s: String, i: Int): Boolean {
            // Walks back over whitespace and checks for '=', so in tvg-name=Expert's the
            // apostrophe does not open a quote.
            var j = i - 1
            while (j >= 0 && s[j].isWhitespace()) j--
            return j >= 0 && s[j] == '='
        }

        // Tek geçişli attribute tarayıcı yardımcıları.
        private fun isSpace(c: Char) = c == ' ' || c == '\t' || c == '\n' || c == '\u000b' || c == '\u000c' || c == '\r'
        /**
         * Same key character set as ATTR_REGEX: letters, digits, '_', '-', ':' and '.'.
         */
        private fun isKeyChar(c: Char) = c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c == '_' || c == '-' || c == ':' || c == '.'

        /**
         * Single pass over text; keys are lowercased with the root locale and a repeated key keeps
         * its last value. Example: -1 tvg-id="x" skips "-1" (no '=') and stores tvg-id=x.
         */
        internal fun parseAttributes(text: String, into: MutableMap<String, String> = HashMap()): MutableMap<String, String> {
            val n = text.length
            var i = 0
            while (i < n) {
                if (!isKeyChar(text[i])) { i++; continue }
                val keyStart = i
                while (i < n && isKeyChar(text[i])) i++
                val keyEnd = i
                var k = i
                while (k < n && isSpace(text[k])) k++
                // anahtar ardından '=' değilse bu bir attribute değil (ör. "3.5" süresi, ad metni)
                if (k >= n || text[k] != '=') { i = keyEnd; continue }
                k++
                while (k < n && isSpace(text[k])) k++
                if (k >= n) { i = keyEnd; continue }
                val c = text[k]
                val value: String
                val valueEnd: Int
                when {
                    c == '"' || c == '\'' -> {
                        // Kapanmayan tırnakta bu anahtar atlanır.
                        val end = text.indexOf(c, k + 1)
                        // An unclosed quote skips only this key; scanning resumes right after the
                        // key name.
                        if (end < 0) { i = keyEnd; continue }
                        value = text.substring(k + 1, end)
                        valueEnd = end + 1
                    }
                    // An empty value such as key=, or key= followed by a space is not stored.
                    c == ',' || isSpace(c) -> { i = keyEnd; continue }
                    else -> {
                        var e = k + 1
                        // An unquoted value stops at whitespace, a comma or a double quote.
                        while (e < n && !isSpace(text[e]) && text[e] != ',' && text[e] != '"') e++
                        value = text.substring(k, e)
                        valueEnd = e
                    }
                }
                val key = text.substring(keyStart, keyEnd).lowercase(java.util.Locale.ROOT)
                into[key] = value.trim()
                i = valueEnd
            }
            return into
        }

        /**
         * Splits on '&' and URL-decodes values. Example: "a=1&b=x%20y" gives a=1 and b="x y";
         * parts without '=' or with '=' first are dropped.
         */
        fun parseHeaderString(raw: String): Map<String, String> = LinkedHashMap<String, String>().also { out ->
            raw.split('&').forEach { param ->
                val sep = param.indexOf('=')
                if (sep > 0) {
                    val key = param.substring(0, sep).trim()
                    if (key.isNotEmpty()) out[key] = decode(param.substring(sep + 1).trim())
                }
            }
        }

        fun parseUrlAndHeaders(rawUrl: String): ParsedUrlData {
            var playUrl = rawUrl.trim()
            if (playUrl.isEmpty()) return ParsedUrlData("")
            // stb:// ve dizi şemaları olduğu gibi korunur; başlık parçaları ayrılmaz.
            if (playUrl.startsWith("stb://") || playUrl.startsWith("stb-series://") || playUrl.startsWith("xtream-series://")) {
                return ParsedUrlData(playUrl)
            }
            var userAgent: String? = null
            var referer: String? = null
            var origin: String? = null
            val headers = LinkedHashMap<String, String>()

            // Maps the known aliases onto the three named fields and http-cookie onto Cookie;
            // every other key goes into headers as written. A later duplicate overwrites an
            // earlier one.
            fun put(key: String, value: String) {
                when {
                    key.equals("User-Agent", true) || key.equals("http-user-agent", true) || key.equals("user_agent", true) -> userAgent = value
                    key.equals("Referer", true) || key.equals("Referrer", true) || key.equals("http-referrer", true) || key.equals("http-referer", true) -> referer = value
                    key.equals("Origin", true) || key.equals("http-origin", true) -> origin = value
                    key.equals("http-cookie", true) -> headers["Cookie"] = value
                    else -> headers[key] = value
                }
            }

            // "URL|Header=V&Header2=V2" (Kodi)
            playUrl.indexOf('|').takeIf { it > 0 }?.let { sep ->
                val headerPart = playUrl.substring(sep + 1)
                // The pipe split runs first, so a VLC "#http-" suffix is then searched only in the
                // part before the pipe. A pipe at index 0 is not treated as a separator.
                playUrl = playUrl.substring(0, sep).trim()
                // Several pipe-separated header groups are all applied, in order.
                headerPart.split('|').forEach { part -> parseHeaderString(part).forEach { (k, v) -> put(k, v) } }
            }
            // "URL#http-user-agent=...&http-referrer=..." (VLC)
            playUrl.indexOf("#http-", ignoreCase = true).takeIf { it > 0 }?.let { sep ->
                val headerPart = playUrl.substring(sep + 1)
                playUrl = playUrl.substring(0, sep).trim()
                parseHeaderString(headerPart).forEach { (k, v) -> put(k, v) }
            }
            return ParsedUrlData(playUrl, userAgent, referer, origin, headers)
        }

        // 'İ' ve 'ı' önce 'i'ye katlanır; ROOT lowercase() 'İ'yi noktalı "i̇" yapar.
        private fun foldTurkishI(s: String) = s.replace('İ', 'i').replace('ı', 'i').lowercase()

        // Sıra: tvg-type, URL yolu, ardından grup/ad/logo sinyalleri.
        fun detectContentType(
            group: String,
            name: String,
            url: String,
            logo: String?,
            tvgType: String?
        ): IptvContentType {
            // An explicit tvg-type or type attribute decides alone; unknown values fall through to
            // the URL and keyword checks.
            when (tvgType?.let(::foldTurkishI).orEmpty()) {
                "movies", "vod", "film", "movie" -> return IptvContentType.MOVIE
                "series", "tvshow", "dizi", "show", "serie" -> return IptvContentType.SERIES
                "tv", "live", "canli", "radio", "channel" -> return IptvContentType.LIVE
            }
            // Query strings are removed so extension and path checks see only the path.
            val rawUrl = url.lowercase().substringBefore('?')
            if ("/series/" in rawUrl) return IptvContentType.SERIES
            if ("/movie/" in rawUrl || "/movies/" in rawUrl || "/vod/" in rawUrl) return IptvContentType.MOVIE
            // Canlı kalıpları: /live/ ya da /live içeren .m3u8
            if ("/live/" in rawUrl || (rawUrl.endsWith(".m3u8") && "/live" in rawUrl)) return IptvContentType.LIVE

            val cat = foldTurkishI(group)
            val nm = foldTurkishI(name)
            val icon = logo?.lowercase().orEmpty()

            val groupSaysSeries = SERIES_GROUPS.any { it in cat }
            val groupSaysMovie = VOD_GENRES.any { it in cat }
            // A group that also names a movie or series keyword is not counted as live, e.g.
            // "Netflix TV" matches "netflix" and so is not live.
            val groupSaysLive = LIVE_GROUPS.any { it in cat } && !groupSaysMovie && !groupSaysSeries

            // VOD dosya uzantıları
            val urlIsVodFile = listOf(".mp4", ".mkv", ".avi", ".mov", ".m4v", ".webm", ".wmv", ".flv", ".mpg", ".mpeg").any { rawUrl.endsWith(it) }
            // pixeldrain/drive adresleri de film sinyali sayılır
            val urlSaysMovie = urlIsVodFile || "pixeldrain.com" in rawUrl || "drive.google.com" in rawUrl

            val nameSaysSeries = SERIES_NAME_REGEX.containsMatchIn(nm)
            val nameSaysMovie = MOVIE_NAME_REGEX.containsMatchIn(nm)
            val movieIcon = "/films/" in icon || "/movies/" in icon || "/posters/" in icon ||
                "-poster-" in icon || "tmdb.org" in icon

            // Cases are checked top to bottom. Example: group "Spor HD" with a .ts URL is live;
            // name "s01e02" with a .mkv URL is a series; no signal at all defaults to live.
            return when {
                // Açık canlı grubu ve uzantılı dosya olmayan URL → canlı.
                groupSaysLive && !urlIsVodFile -> IptvContentType.LIVE
                // Ad dizi desenini taşıyorsa dizi: URL dosyaysa, grup dizi diyorsa ya da grup canlı değilse.
                nameSaysSeries && (urlIsVodFile || groupSaysSeries || !groupSaysLive) -> IptvContentType.SERIES
                // Dizi grubunda uzantılı dosya → dizi.
                groupSaysSeries && urlIsVodFile -> IptvContentType.SERIES
                // Film sinyali yoksa canlı varsay (dizi grubu hariç).
                (!urlSaysMovie && !nameSaysMovie && !movieIcon && !groupSaysMovie) -> if (groupSaysSeries) IptvContentType.SERIES else IptvContentType.LIVE
                else -> IptvContentType.MOVIE
            }
        }
    }
}
