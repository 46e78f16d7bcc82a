package com.lorrilia.core

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Xtream Codes API client.
 *
 * The Xtream API is a JSON API exposed by IPTV panels at:
 *   http://host:port/player_api.php?username=U&password=P&action=...
 *
 * Streams are played via path-based URLs: <host>/<movie|series|timeshift>/<user>/<pass>/.../<id>.<ext>
 */
class XtreamClient(private val client: OkHttpClient) {

    data class AccountInfo(
        val authenticated: Boolean,
        val status: String?,
        val expDate: Long?,
        val maxConnections: String?,
        val activeConnections: String?,
        val isTrial: Boolean,
        val allowedFormats: List<String>,
        val message: String?,
        /** IANA timezone reported by the panel — used to format catchup timestamps. */
        val timezone: String? = null,
    )

    /**
     * Fetch a URL and check the panel's response code explicitly:
     * HTTP 401/403 becomes an [XtreamAuthException], any other error code a generic failure.
     * The playlist's custom User-Agent is sent when set, otherwise the common IPTV player UA.
     */
    private fun <T> fetch(
        playlist: IptvPlaylist,
        url: String,
        read: (Response) -> T,
    ): T {
        // A blank custom agent is treated as unset.
        val agent = playlist.userAgent?.takeIf { it.isNotBlank() } ?: UA
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", agent)
            .header("Accept", "application/json, */*")
            .build()
        client.newCall(request).execute().use { response ->
            if (response.code == 401 || response.code == 403) {
                throw XtreamAuthException(AppText.get("err_auth_failed_http", response.code))
            }
            if (!response.isSuccessful) {
                throw Exception(AppText.get("err_xtream_server", response.code))
            }
            // Runs inside use, so the body is fully read before the response is closed.
            return read(response)
        }
    }

    // ---------------- URL builders ----------------

    internal fun playlistUser(playlist: IptvPlaylist): String = playlist.username.orEmpty()
    internal fun playlistPass(playlist: IptvPlaylist): String = playlist.password.orEmpty()

    internal fun apiUrl(
        playlist: IptvPlaylist,
        action: String? = null,
        extra: Map<String, String> = emptyMap(),
    ): String {
        val clean = cleanBaseUrl(playlist.url)
        val urlBuilder = "$clean/player_api.php".toHttpUrlOrNull()?.newBuilder()
            ?: throw Exception(AppText.get("err_bad_server_url", playlist.url))
        // A null username or password is sent as an empty value; the builder encodes special
        // characters.
        urlBuilder.addQueryParameter("username", playlist.username.orEmpty())
        urlBuilder.addQueryParameter("password", playlist.password.orEmpty())
        action?.let { urlBuilder.addQueryParameter("action", it) }
        for ((k, v) in extra) {
            urlBuilder.addQueryParameter(k, v)
        }
        return urlBuilder.build().toString()
    }

    // Builds <base>/<segment>/<segment>/... URLs, used for movie, series and timeshift streams.
    internal fun pathUrl(playlist: IptvPlaylist, vararg segments: String): String {
        val clean = cleanBaseUrl(playlist.url)
        val base = clean.toHttpUrlOrNull() ?: throw Exception(AppText.get("err_bad_server"))
        val urlBuilder = base.newBuilder()
        segments.forEach { urlBuilder.addPathSegment(it) }
        return urlBuilder.build().toString()
    }

    // ---------------- HTTP ----------------

    internal fun fetchJson(playlist: IptvPlaylist, url: String): JsonElement? {
        return fetch(playlist, url) { response ->
            val body = response.body?.string().orEmpty().trim()
            // An empty or unparseable body yields null instead of an exception.
            if (body.isEmpty()) null else runCatching { JsonParser.parseString(body) }.getOrNull()
        }
    }

    // Several Xtream endpoints return the same data either as a JSON array
    // (`[{...},{...}]`) or as an object keyed by id (`{"1": {...}, "2": {...}}`).
    // This helper collapses both shapes into a list of objects.
    internal fun JsonElement?.asArrayOrValues(): List<JsonObject> {
        if (this == null || isJsonNull) return emptyList()
        return when {
            // Non-object elements are dropped in both shapes.
            isJsonArray -> asJsonArray.mapNotNull { it.takeIf { e -> e.isJsonObject }?.asJsonObject }
            isJsonObject -> asJsonObject.entrySet().mapNotNull { it.value.takeIf { e -> e.isJsonObject }?.asJsonObject }
            else -> emptyList()
        }
    }

    // Streaming catalog parser: reads the body with a JsonReader and materializes one entry at a time,
    // so large catalogs are never held in memory as a whole JSON tree.
    // Handles both shapes (array or keyed object); non-object entries are skipped.
    internal suspend fun <T : Any> fetchCatalog(
        playlist: IptvPlaylist,
        url: String,
        transform: (JsonObject) -> T?,
    ): List<T> {
        // Returns Nothing, so it can stand on the right of an elvis and in a when branch.
        fun invalidCatalog(): Nothing = throw Exception(AppText.get("err_xtream_no_list"))

        // The read lambda passed to fetch is not suspending, so the coroutine context is captured
        // here; it lets the streaming loop check for cancellation without suspending.
        val ctx = currentCoroutineContext()
        return fetch(playlist, url) { response ->
            val body = response.body ?: invalidCatalog()
            val results = mutableListOf<T>()
            JsonReader(body.charStream()).use { reader ->
                reader.isLenient = true
                // The catalog is either an object keyed by id or an array; anything else is rejected.
                val objectShape = when (reader.peek() ?: invalidCatalog()) {
                    JsonToken.BEGIN_OBJECT -> true
                    JsonToken.BEGIN_ARRAY -> false
                    else -> invalidCatalog()
                }
                if (objectShape) reader.beginObject() else reader.beginArray()
                var entries = 0
                var objects = 0
                while (reader.hasNext()) {
                    // Checked once per entry, so a cancelled load stops partway through a large
                    // catalog instead of parsing it to the end.
                    ctx.ensureActive()
                    entries++
                    if (objectShape) reader.nextName()
                    if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                        objects++
                        val entry = JsonParser.parseReader(reader).asJsonObject
                        transform(entry)?.let(results::add)
                    } else {
                        reader.skipValue()
                    }
                }
                if (objectShape) reader.endObject() else reader.endArray()
                // A body that is not a catalog (trailing data, or a non-empty object without any
                // object entries, e.g. an error object) is rejected. An EMPTY object means "no entries".
                if (reader.peek() != JsonToken.END_DOCUMENT ||
                    (objectShape && entries > 0 && objects == 0)
                ) {
                    invalidCatalog()
                }
            }
            results
        }
    }

    // ---------------- Account / categories ----------------

    suspend fun getAccountInfo(playlist: IptvPlaylist): AccountInfo = withContext(Dispatchers.IO) {
        val root = fetchJson(playlist, apiUrl(playlist))?.takeIf { it.isJsonObject }?.asJsonObject
            ?: throw Exception(AppText.get("err_xtream_no_api"))
        val user = root.getAsJsonObject("user_info")
            ?: throw Exception(AppText.get("err_xtream_no_user"))
        // auth = 1 valid, 0 wrong credentials; a missing auth field counts as authenticated.
        val auth = user.str("auth")
        // Only "0" throws. Any other value except "1" (or a missing field) comes back with
        // authenticated = false instead of throwing.
        if (auth == "0") {
            throw XtreamAuthException(AppText.get("err_auth_failed"))
        }
        val timezone = root.getAsJsonObject("server_info")?.str("timezone")?.takeIf { it.isNotBlank() }
        val formats = user.list("allowed_output_formats")
        // Written on every successful account load; buildCatchupUrl reads it later without any
        // network call.
        serverInfo[serverKey(playlist)] = ServerInfo(
            timezone = timezone,
            formats = formats,
        )
        AccountInfo(
            authenticated = auth == null || auth == "1",
            status = user.str("status"),
            expDate = user.str("exp_date")?.toLongOrNull()?.let { it * 1000 },
            maxConnections = user.str("max_connections"),
            activeConnections = user.str("active_cons"),
            isTrial = user.str("is_trial") == "1",
            allowedFormats = formats,
            message = user.str("message"),
            timezone = timezone,
        )
    }

    /** Runs an optional request, distinguishing cancellation from failure. */
    private suspend fun <T> optionalRequest(request: suspend () -> T): Result<T> =
        try {
            Result.success(request())
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }

    suspend fun getCategories(playlist: IptvPlaylist, action: String, contentType: IptvContentType): List<IptvCategory> =
        withContext(Dispatchers.IO) {
            fetchCatalog(playlist, apiUrl(playlist, action)) { obj ->
                val id = obj.str("category_id") ?: return@fetchCatalog null
                IptvCategory(id = id, name = obj.str("category_name") ?: AppText.get("x_other"), type = contentType)
            }
        }

    // ---------------- Streams ----------------

    /**
     * Live channels. When `preferHls` is true the server is asked for `output=m3u8`,
     * so each stream already carries an `.m3u8` URL.
     */
    suspend fun getLiveStreams(playlist: IptvPlaylist, preferHls: Boolean = false): List<IptvStream> =
        withContext(Dispatchers.IO) {
            val params = if (preferHls) mapOf("output" to "m3u8") else emptyMap()
            fetchCatalog(playlist, apiUrl(playlist, "get_live_streams", params)) { obj ->
                val sId = obj.str("stream_id") ?: return@fetchCatalog null
                // With HLS requested, the extension is m3u8 regardless of container_extension.
                val ext = if (preferHls) "m3u8" else (obj.str("container_extension") ?: "ts")
                // User and password become path segments, so the URL builder percent-encodes them.
                val url = pathUrl(playlist, "live", playlistUser(playlist), playlistPass(playlist), "$sId.$ext")
                val added = providerAddedAtMs(obj.str("added"))
                IptvStream(
                    streamId = "x_live_$sId",
                    name = obj.str("name") ?: AppText.get("x_channel"),
                    logoUrl = obj.str("stream_icon"),
                    streamUrl = url,
                    categoryId = obj.str("category_id") ?: "0",
                    type = IptvContentType.LIVE,
                    epgChannelId = obj.str("epg_channel_id"),
                    catchupSupported = obj.str("tv_archive") == "1" || obj.str("tv_archive") == "true",
                    catchupDays = obj.int("tv_archive_duration") ?: 0,
                    addedAtMs = added,
                )
            }
        }

    suspend fun getVodStreams(playlist: IptvPlaylist): List<IptvStream> = withContext(Dispatchers.IO) {
        fetchCatalog(playlist, apiUrl(playlist, "get_vod_streams")) { obj ->
            val sId = obj.str("stream_id") ?: return@fetchCatalog null
            val ext = obj.str("container_extension") ?: "mp4"
            val name = obj.str("name") ?: AppText.get("x_movie")
            val icon = obj.str("stream_icon") ?: obj.str("cover")
            
            val url = pathUrl(playlist, "movie", playlistUser(playlist), playlistPass(playlist), "$sId.$ext")
            
            val catId = obj.str("category_id") ?: "0"
            // Ratings of "0" and "0.0" are treated as missing.
            val rating = obj.str("rating")?.takeIf { it != "0" && it != "0.0" }
            // The fallback year is taken only from a parenthesised 19xx or 20xx in the name; "Film
            // (1999)" gives "1999".
            val year = obj.str("year") ?: Regex("\\((19|20)\\d\\d\\)").find(name)?.value?.trim('(', ')')
            val plot = obj.str("plot")
            val genre = obj.str("genre")
            val added = providerAddedAtMs(obj.str("added"))
            IptvStream(
                streamId = "x_vod_$sId",
                name = name,
                logoUrl = icon,
                streamUrl = url,
                categoryId = catId,
                type = IptvContentType.MOVIE,
                rating = rating,
                year = year,
                plot = plot,
                genre = genre,
                addedAtMs = added,
            )
        }
    }

    suspend fun getSeries(playlist: IptvPlaylist): List<IptvStream> = withContext(Dispatchers.IO) {
        fetchCatalog(playlist, apiUrl(playlist, "get_series")) { obj ->
            val sId = obj.str("series_id") ?: return@fetchCatalog null
            val id = "x_ser_$sId"
            val name = obj.str("name") ?: AppText.get("x_series")
            val cover = obj.str("cover")
            
            // This is not an HTTP stream URL; it carries only the playlist id and the series id.
            val url = "xtream-series://${playlist.id}/$sId"
            
            val catId = obj.str("category_id") ?: "0"
            val rating = obj.str("rating")?.takeIf { it != "0" && it != "0.0" }
            // Only the first four characters are kept; "2015-03-01" gives "2015".
            val year = (obj.str("releaseDate") ?: obj.str("release_date") ?: obj.str("year"))?.take(4)
            val plot = obj.str("plot")
            val cast = obj.str("cast")
            val genre = obj.str("genre")
            val director = obj.str("director")
            
            // Xtream sends background image URL as an array or a single link in `backdrop_path`
            val backdrop = obj.list("backdrop_path").firstOrNull()
            val added = providerAddedAtMs(obj.str("added"))

            IptvStream(
                streamId = id,
                name = name,
                logoUrl = cover,
                streamUrl = url,
                categoryId = catId,
                type = IptvContentType.SERIES,
                rating = rating,
                year = year,
                plot = plot,
                cast = cast,
                genre = genre,
                director = director,
                photoUrl = backdrop,
                addedAtMs = added,
            )
        }
    }

    data class VodInfo(
        val plot: String?, val cast: List<String>, val director: String?,
        val genres: List<String>, val backdrop: String?,
        val year: String?, val rating: String?, val duration: String?,
        val trailer: String?,
    )

    internal fun parseInfo(info: JsonObject?): VodInfo? {
        if (info == null) return null
        val plot = info.str("plot") ?: info.str("description")
        val cast = info.list("cast").ifEmpty { info.list("actors") }
        val director = info.str("director")
        // "Action / Drama|War" gives [Action, Drama, War].
        val genres = info.str("genre")?.split(',', '/', '|')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
        val backdrop = info.list("backdrop_path").firstOrNull() ?: info.str("cover_big") ?: info.str("movie_image")
        val year = info.str("releasedate") ?: info.str("releaseDate") ?: info.str("release_date") ?: info.str("year")
        val rating = info.str("rating")?.takeIf { it != "0" && it != "0.0" }
        val duration = info.str("duration")
        val trailer = info.str("youtube_trailer")

        return VodInfo(plot, cast, director, genres, backdrop, year?.take(4), rating, duration, trailer)
    }

    suspend fun getVodInfo(playlist: IptvPlaylist, vodId: String): VodInfo? = withContext(Dispatchers.IO) {
        // Any failure returns null here, while cancellation still propagates.
        optionalRequest {
            val root = fetchJson(playlist, apiUrl(playlist, "get_vod_info", mapOf("vod_id" to vodId)))?.let { if (it.isJsonObject) it.asJsonObject else null }
            // The nested info object is preferred; when it is missing, the root itself is parsed.
            // A null root gives null.
            root?.get("info")?.takeIf { it.isJsonObject }?.asJsonObject?.let(::parseInfo) ?: parseInfo(root)
        }.getOrNull()
    }

    data class SeriesDetails(val episodes: List<EpisodeItem>, val info: VodInfo?)

    suspend fun getSeriesDetails(playlist: IptvPlaylist, seriesId: String): SeriesDetails = withContext(Dispatchers.IO) {
        // A body that is not an object gives empty details without an error; a failed request
        // still throws.
        val root = fetchJson(playlist, apiUrl(playlist, "get_series_info", mapOf("series_id" to seriesId)))
            ?.takeIf { it.isJsonObject }?.asJsonObject ?: return@withContext SeriesDetails(emptyList(), null)
            
        // Raw episode items with season + episode_num for correct sorting.
        val episodes = mutableListOf<Triple<Int, Int, EpisodeItem>>()
        // `episodes` is either a map of season => array/object of episodes, or an array.
        root.get("episodes")?.takeIf { !it.isJsonNull }?.let { eps ->
            val sources: List<Pair<String, JsonObject>>
            when {
                eps.isJsonObject -> sources = eps.asJsonObject.entrySet()
                    .flatMap { entry ->
                        val seasonKey = entry.key
                        entry.value.asArrayOrValues().map { obj ->
                            if (!obj.has("season")) obj.addProperty("season", seasonKey)
                            seasonKey to obj
                        }
                    }
                eps.isJsonArray -> {
                    // Either an array of seasons (each an array of episodes) or a flat array of episodes.
                    val flat = mutableListOf<Pair<String, JsonObject>>()
                    eps.asJsonArray.forEach { 
                        if (it.isJsonArray) {
                            // In the array shape there is no season key, so the season comes from
                            // the episode's own field or falls back to 1.
                            it.asJsonArray.forEach { item -> if (item.isJsonObject) flat.add("" to item.asJsonObject) }
                        } else if (it.isJsonObject) flat.add("" to it.asJsonObject)
                    }
                    sources = flat
                }
                else -> sources = emptyList()
            }

            for ((_, ep) in sources) {
                // Episodes without an id are skipped.
                val id = ep.str("id") ?: continue
                // A missing season counts as 1 and a missing episode number as 0, so unnumbered
                // episodes sort to the front of their season.
                val season = ep.int("season") ?: 1
                val num = ep.int("episode_num") ?: 0
                val ext = ep.str("container_extension") ?: "mp4"
                
                // Extract clean episode name, removing season/episode duplicates from provider names (e.g., S01E01 - ...)
                val rawTitle = ep.str("title") ?: ""
                // Case-insensitive and non-greedy, so everything up to the first SxxExx marker and
                // its separator is removed. For example, "Show S01E02 - Pilot" becomes "Pilot".
                val cleanTitle = rawTitle.replace(Regex("""(?i)^.*?S\d+\s*E\d+\s*[-:]?\s*"""), "").trim()
                // For season 1, episode 2 this gives "S01E02"; numbers of 100 or more print in
                // full.
                val baseTitle = "S%02dE%02d".format(season, num)
                val finalTitle = if (cleanTitle.isNotEmpty()) "$baseTitle - $cleanTitle" else baseTitle
                
                // A direct source counts only when it starts with "http", which also covers https.
                val directUrl = ep.str("direct_source")?.takeIf { it.startsWith("http") }
                val url = directUrl ?: pathUrl(playlist, "series", playlistUser(playlist), playlistPass(playlist), "$id.$ext")
                
                episodes.add(
                    Triple(
                        season, num, 
                        EpisodeItem("x_ep_$id", finalTitle, url)
                    )
                )
            }
        }
        
        // The sort is stable, so episodes with the same season and number keep the provider's
        // order.
        val sortedEpisodes = episodes
            .sortedWith(compareBy({ it.first }, { it.second }))
            .map { it.third }

        SeriesDetails(
            episodes = sortedEpisodes,
            info = parseInfo(root.get("info")?.takeIf { it.isJsonObject }?.asJsonObject),
        )
    }

    // ---------------- EPG ----------------

    suspend fun getEpg(playlist: IptvPlaylist, streamId: String): List<EpgProgram> = withContext(Dispatchers.IO) {
        // The full guide is preferred; the short EPG is the fallback when it fails or is empty.
        val full = optionalRequest {
            EpgParser.parse(this@XtreamClient, fetchJson(playlist, apiUrl(playlist, "get_simple_data_table", mapOf("stream_id" to streamId))))
        }.getOrNull().orEmpty()
        // The short EPG is requested only when the full guide failed or produced no programs.
        if (full.isNotEmpty()) return@withContext full

        optionalRequest {
            EpgParser.parse(this@XtreamClient, fetchJson(playlist, apiUrl(playlist, "get_short_epg", mapOf("stream_id" to streamId))))
        }.getOrNull().orEmpty()
    }

    // ---------------- Catch-up / timeshift ----------------

    /** Ensure catchup prerequisites are loaded; call once while opening a catchup panel. Best-effort. */
    suspend fun prepareCatchup(playlist: IptvPlaylist) {
        // When the entry is already cached there is no request. A failed account call is
        // swallowed, and buildCatchupUrl then falls back to the device zone and ts.
        if (serverInfo.containsKey(serverKey(playlist))) return
        optionalRequest { getAccountInfo(playlist) } // getAccountInfo caches ServerInfo as side effect
    }

    /** Catchup archive URL for one program start time. */
    fun buildCatchupUrl(playlist: IptvPlaylist, streamId: String, startMs: Long, durationMin: Int): String {
        val info = serverInfo[serverKey(playlist)]
        val formatter = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply {
            // TimeZone.getTimeZone returns GMT for an unknown id, so the id comparison rejects
            // unknown ids and keeps the device default zone. Locale.US keeps the digits ASCII in
            // the path.
            info?.timezone?.let { id ->
                TimeZone.getTimeZone(id).takeIf { tz -> tz.id == id }?.let { timeZone = it }
            }
        }
        val formats = info?.formats.orEmpty().map { it.lowercase() }
        // ts wins whenever it is allowed or nothing is listed; m3u8 is used only when ts is absent
        // and m3u8 is present.
        val ext = when {
            formats.isEmpty() -> "ts"
            formats.contains("ts") -> "ts"
            formats.contains("m3u8") -> "m3u8"
            else -> "ts"
        }
        // Gives <base>/timeshift/<user>/<pass>/<minutes>/<yyyy-MM-dd:HH-mm>/<id>.<ext>. Each part
        // is one encoded path segment, so a slash in the password cannot add a segment.
        return pathUrl(
            playlist,
            "timeshift", playlistUser(playlist), playlistPass(playlist),
            durationMin.toString(), formatter.format(Date(startMs)), "$streamId.$ext",
        )
    }

    companion object {
        private const val UA = M3uParser.DEFAULT_USER_AGENT

        /** Server metadata the catchup URL depends on — timezone for formatting, allowed formats for extension. */
        private data class ServerInfo(
            val timezone: String?,
            val formats: List<String>,
        )

        /**
         * This map sits on the companion, so every XtreamClient instance shares one cache. It is
         * concurrent because account loads and URL building may run on different threads.
         */
        private val serverInfo = ConcurrentHashMap<String, ServerInfo>()

        /**
         * The key is the cleaned base URL plus the username, so the same account stored under
         * differently written URLs (trailing slash, /player_api.php) shares one entry. The
         * password is not part of the key.
         */
        private fun serverKey(playlist: IptvPlaylist): String =
            cleanBaseUrl(playlist.url) + "|" + playlist.username.orEmpty()

        /**
         * Normalizes a server URL to its base: trims it, adds a missing scheme, drops the query
         * and known endpoint suffixes such as /player_api.php or /get.php.
         */
        fun cleanBaseUrl(url: String): String {
            var clean = url.trim()
            // An empty result leaves no valid URL, so apiUrl and pathUrl throw on it.
            if (clean.isEmpty()) return ""

            // Add scheme if missing so HttpUrl parser doesn't fail
            if (!clean.contains("://")) {
                clean = "http://$clean"
            }

            // Drop the query string (e.g. '?username=...') and trailing slashes
            clean = clean.substringBefore('?').trimEnd('/')

            // If the user entered an m3u/player API URL, remove the endpoint path to get the root
            for (suffix in listOf("/player_api.php", "/get.php", "/panel_api.php", "/xmltv.php", "/c")) {
                if (clean.endsWith(suffix, ignoreCase = true)) {
                    clean = clean.dropLast(suffix.length)
                }
            }

            return clean.trimEnd('/')
        }

        /**
         * Some providers hand out `get.php?username=…&password=…&type=m3u_plus` URLs while the
         * player_api lives next to get.php. If the URL matches that pattern,
         * extract (base, user, pass) so the same playlist can also be used as Xtream.
         */
        fun parseGetPhpUrl(url: String): Triple<String, String, String>? {
            val parsed = M3uParser.parseUrlAndHeaders(url)
            val raw = parsed.url
            val withScheme = if (raw.contains("://")) raw else "http://$raw"
            val http = withScheme.toHttpUrlOrNull() ?: return null
            if (!http.encodedPath.endsWith("/get.php", ignoreCase = true)) return null
            val user = http.queryParameter("username") ?: return null
            val pass = http.queryParameter("password") ?: return null
            val base = http.newBuilder()
                .username("")
                .password("")
                .encodedPath(http.encodedPath.dropLast("/get.php".length).ifEmpty { "/" })
                .query(null)
                .fragment(null)
                .build()
                .toString()
                .trimEnd('/')
            return Triple(base, user, pass)
        }

        /**
         * Returns an XTREAM-shaped playlist for either an XTREAM row or an M3U row that
         * is really a get.php URL. Returns `null` for MAC portals and remote JSON playlists.
         */
        fun asXtreamPlaylist(playlist: IptvPlaylist): IptvPlaylist? {
            return when (playlist.type) {
                PlaylistType.XTREAM -> playlist
                PlaylistType.MAC, PlaylistType.JSON -> null
                PlaylistType.M3U -> {
                    val extracted = parseGetPhpUrl(playlist.url) ?: return null
                    val (base, user, pass) = extracted
                    // A User-Agent embedded in the URL takes precedence over the playlist's own.
                    val ua = M3uParser.parseUrlAndHeaders(playlist.url).userAgent ?: playlist.userAgent
                    playlist.copy(
                        type = PlaylistType.XTREAM,
                        url = base,
                        username = user,
                        password = pass,
                        userAgent = ua,
                    )
                }
            }
        }

        /** Non-blank string value of [key]; for arrays, the first primitive element. */
        fun JsonObject.str(key: String): String? {
            val el = get(key) ?: return null
            if (el.isJsonNull) return null
            return when {
                // The literal string "null" counts as missing. For arrays, the first primitive is
                // returned without a blank check.
                el.isJsonPrimitive -> el.asString.takeIf { it.isNotBlank() && it != "null" }
                el.isJsonArray -> el.asJsonArray.firstOrNull { it.isJsonPrimitive }?.asString
                else -> null
            }
        }

        /** Integer value of [key], also accepting decimal strings. */
        fun JsonObject.int(key: String): Int? = str(key)?.toDoubleOrNull()?.toInt()

        @JvmName("strOf") fun str(obj: JsonObject, key: String): String? = obj.str(key)
        @JvmName("intOf") fun int(obj: JsonObject, key: String): Int? = obj.int(key)

        /** String list of [key]: an array of primitives or a comma-separated string. */
        fun JsonObject.list(key: String): List<String> {
            val el = get(key) ?: return emptyList()
            return when {
                el.isJsonArray -> el.asJsonArray.mapNotNull {
                    if (it.isJsonPrimitive) it.asString.takeIf { s -> s.isNotBlank() } else null
                }
                // "a, b,,c" gives [a, b, c].
                el.isJsonPrimitive -> el.asString.split(',').map { it.trim() }.filter { it.isNotBlank() }
                else -> emptyList()
            }
        }

        /** Decodes [text] as base64 when it yields clean UTF-8 text; otherwise returns [text] unchanged. */
        fun decodeMaybeBase64(text: String?): String? {
            if (text.isNullOrBlank()) return text
            return try {
                // The MIME decoder skips characters outside the base64 alphabet, so ordinary text
                // can decode to garbage. The checks below reject that garbage.
                val decoded = String(Base64.getMimeDecoder().decode(text), Charsets.UTF_8)
                // Tab through carriage return (0x09 to 0x0D) are allowed; any other control
                // character below space marks the decode as not text.
                val hasControlChars = decoded.any { it < '\t' || it in '\u000e' until ' ' }
                if (!hasControlChars && !decoded.contains('\ufffd')) decoded else text
            } catch (e: Exception) {
                text
            }
        }
    }
}
