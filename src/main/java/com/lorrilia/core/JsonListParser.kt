package com.lorrilia.core

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URLDecoder
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Parses a JSON playlist into an M3uParser.ParseResult.
 *
 * Tolerant: accepts a root array, or an object wrapping the list under any of
 * the common keys (channels/items/streams/list/playlist/entries/data), with
 * categories/groups either inline or separate. Unknown fields are ignored.
 * Bounded against hostile input: response-size cap, item cap, and nesting-depth
 * cap. OkHttp is injected; network work runs on Dispatchers.IO.
 */
class JsonListParser(private val client: OkHttpClient) {

    private companion object {
        const val MAX_ITEMS = 150_000
        /**
         * 48 shl 20 = 50,331,648 bytes.
         */
        const val MAX_BYTES = 48L shl 20       // 48 MB response cap
        const val MAX_DEPTH = 8                // nesting-depth cap

        val CHANNEL_KEYS = listOf("channels", "items", "streams", "list", "playlist", "entries", "data")
        val GROUP_KEYS = listOf("groups", "categories")

        fun JsonObject.firstArray(keys: List<String>): JsonArray? {
            // The first key holding an array wins; a key holding any other value is skipped.
            for (k in keys) { val e = get(k); if (e != null && e.isJsonArray) return e.asJsonArray }
            return null
        }

        fun JsonObject.text(vararg names: String): String? {
            for (n in names) {
                val e = get(n) ?: continue
                if (e.isJsonNull) continue
                val s = when {
                    e.isJsonPrimitive -> e.asString
                    // An array like ["Drama","Action"] becomes "Drama, Action". Nested objects or
                    // arrays contribute empty strings.
                    e.isJsonArray -> e.asJsonArray.joinToString(", ") {
                        if (it.isJsonPrimitive) it.asString else ""
                    }
                    else -> continue
                }.trim()
                // Blank values fall through to the next name.
                if (s.isNotEmpty()) return s
            }
            return null
        }
    }

    /** Fetch [rawUrl] and parse. Blocking network — runs on Dispatchers.IO. */
    suspend fun parsePlaylist(rawUrl: String, listUserAgent: String? = null): M3uParser.ParseResult =
        withContext(Dispatchers.IO) {
            val url = rawUrl.trim().let { if (it.contains("://")) it else "http://$it" }
            val req = Request.Builder().url(url)
                .header("Accept", "application/json, */*")
                .header("User-Agent", listUserAgent?.takeIf { it.isNotBlank() } ?: M3uParser.DEFAULT_USER_AGENT)
                .build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    throw Exception(when (resp.code) {
                        401, 403 -> AppText.get("err_m3u_denied", resp.code)
                        404 -> AppText.get("err_m3u_404")
                        else -> AppText.get("err_m3u_failed", resp.code)
                    })
                }
                val body = resp.body ?: throw Exception(AppText.get("err_empty_response"))
                parseStream(body.byteStream())
            }
        }

    /** Parse from an already-open byte stream (used by parsePlaylist). */
    fun parseStream(input: InputStream): M3uParser.ParseResult {
        val root: JsonElement = try {
            InputStreamReader(LimitedInputStream(input, MAX_BYTES), Charsets.UTF_8).use { JsonParser.parseReader(it) }
        } catch (e: Exception) {
            // A size-limit trip may arrive wrapped by Gson: find it in the cause chain
            // and rethrow it as-is; any other decode failure is an invalid playlist.
            generateSequence<Throwable>(e) { it.cause }
                .filterIsInstance<ListLimitExceeded>()
                .firstOrNull()
                ?.let { throw it }
            throw Exception(AppText.get("r7a_json_not_valid"), e)
        }
        return parseElement(root)
    }

    /** Parse an already-parsed JSON root. */
    fun parseElement(root: JsonElement): M3uParser.ParseResult = parseElement(root, 0)

    private fun parseElement(root: JsonElement, wrapperDepth: Int): M3uParser.ParseResult {
        // Cap nested {wrapper:{wrapper:...}} recursion (re-entered at depth here).
        if (wrapperDepth > MAX_DEPTH) throw ListLimitExceeded()
        val streams = ArrayList<IptvStream>(1024)
        val catMap = LinkedHashMap<String, IptvCategory>()   // key = type|group
        val epgUrls = LinkedHashSet<String>()

        when {
            // Group walks start from the current wrapper depth, so wrapper nesting and group
            // nesting share one MAX_DEPTH budget.
            root.isJsonArray -> walk(streams, catMap, root.asJsonArray, null, wrapperDepth)
            root.isJsonObject -> {
                val o = root.asJsonObject
                for (k in listOf("epg", "epg_url", "epgUrl", "url_tvg", "x-tvg-url")) {
                    // Values are split on comma, space or newline, and only http/https parts are
                    // kept. The set drops duplicates and keeps first-seen order.
                    o.text(k)?.split(',', ' ', '\n')?.map { it.trim() }
                        ?.filter { it.startsWith("http", true) }?.let { epgUrls.addAll(it) }
                }
                val groupsArr = o.firstArray(GROUP_KEYS)
                val channelsArr = o.firstArray(CHANNEL_KEYS)
                // Groups are walked before channels, so their categories come first in catMap's
                // insertion order.
                groupsArr?.let { walk(streams, catMap, it, null, wrapperDepth) }
                channelsArr?.let { walk(streams, catMap, it, null, wrapperDepth) }   // may be a nested-grouping array too
                if (groupsArr == null && channelsArr == null) {
                    // No known wrapper: descend into the first object/array child.
                    val child = o.entrySet().map { it.value }.firstOrNull { it.isJsonObject || it.isJsonArray }
                    // Each descent adds one level, so a chain of single-child wrappers throws
                    // ListLimitExceeded at depth 9.
                    if (child != null && child !== root) return parseElement(child, wrapperDepth + 1)
                }
            }
        }
        // A root that is a primitive, or one with no supported stream URL, fails with the same
        // message as undecodable JSON.
        if (streams.isEmpty()) throw Exception(AppText.get("r7a_json_not_valid"))
        return M3uParser.ParseResult(catMap.values.toList(), streams, epgUrls.toList())
    }

    private fun addStream(
        streams: ArrayList<IptvStream>,
        catMap: LinkedHashMap<String, IptvCategory>,
        o: JsonObject,
        parentGroup: String?
    ) {
        val rawUrl = o.text("url", "stream_url", "link", "src", "stream", "source", "uri") ?: return
        val parsed = M3uParser.parseUrlAndHeaders(rawUrl)
        val url = parsed.url
        if (url.isEmpty() || !M3uParser.isSupportedUrl(url)) return
        // Item cap, checked before anything is built for this entry.
        if (streams.size >= MAX_ITEMS) throw ListLimitExceeded()
        // Fallback takes the last path segment without the query, so ".../live/ch1.ts?token=x"
        // becomes "ch1.ts". The last fallback numbers from 1.
        val name = o.text("name", "title", "channel_name", "tvg_name", "tvg-name")
            ?: url.substringBefore('?').substringAfterLast('/')
                .let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrDefault(it) }
                .takeIf { it.isNotBlank() } ?: AppText.get("m3u_stream_n", streams.size + 1)
        val group = (o.text("group", "category", "group_title", "group-title", "category_name", "genre")
            ?: parentGroup ?: AppText.get("x_other")).trim().ifEmpty { AppText.get("x_other") }
        val logo = o.text("logo", "icon", "tvg_logo", "tvg-logo", "image", "poster", "stream_icon", "thumbnail")
        val wireType = o.text("type", "tvg_type", "tvg-type")
        val type = M3uParser.detectContentType(group, name, url, logo, wireType)

        // The type is part of the key, so one group name used for both live and movie entries
        // gives two categories.
        val catKey = "${type.name}|$group"
        val cat = catMap.getOrPut(catKey) { IptvCategory(M3uParser.stableId("cat_", catKey), group, type) }

        // Per-stream headers: entry-level "headers" object, overridden by headers parsed from the URL.
        val headers = LinkedHashMap<String, String>()
        (o.get("headers") as? JsonObject)?.entrySet()?.forEach {
            if (it.value.isJsonPrimitive) headers[it.key] = it.value.asString
        }
        // Headers parsed from the URL replace entry-level headers with the same name.
        headers.putAll(parsed.headers)

        val year = o.text("year", "release_year")
            ?: Regex("""\((19|20)\d\d\)""").find(name)?.value?.trim('(', ')')

        streams.add(
            IptvStream(
                streamId = M3uParser.stableId("m3u_", url, name),
                name = name,
                logoUrl = logo,
                streamUrl = url,
                categoryId = cat.id,
                type = type,
                userAgent = parsed.userAgent ?: o.text("user_agent", "user-agent", "userAgent"),
                referer = parsed.referer ?: o.text("referer", "referrer"),
                origin = parsed.origin ?: o.text("origin"),
                headers = if (headers.isEmpty()) null else headers,
                rating = o.text("rating"),
                year = year,
                plot = o.text("plot", "description", "overview"),
                cast = o.text("cast"),
                genre = o.text("genre"),
                epgChannelId = o.text("epg_id", "epgId", "tvg_id", "tvg-id", "epg_channel_id"),
                tvgName = o.text("tvg_name", "tvg-name"),
                channelNumber = o.text("number", "chno", "tvg_chno", "channel_number")?.toIntOrNull()
            )
        )
    }

    // Walks an array of entries; entries that hold their own channel array are
    // treated as groups and walked one level deeper.
    private fun walk(
        streams: ArrayList<IptvStream>,
        catMap: LinkedHashMap<String, IptvCategory>,
        array: JsonArray,
        parentGroup: String?,
        depth: Int
    ) {
        // Cap nested-group recursion via this inner walk.
        if (depth > MAX_DEPTH && !array.isEmpty) throw ListLimitExceeded()   // no empty-walk false positive
        for (el in array) {
            // Strings, numbers and nested arrays in the list are skipped.
            if (el !is JsonObject) continue
            // Entry is a nested group (items/channels under a group object) ->
            // descend with the group name from THIS entry, not the parent's. Re-walk at depth+1.
            val nested = el.firstArray(CHANNEL_KEYS)
            // Only these four keys mark an entry as a stream here. An entry with a nested list and
            // one of them is added as a stream, not walked.
            if (nested != null && el.text("url", "stream_url", "link", "src") == null) {
                // A nameless group entry keeps the parent's group.
                walk(streams, catMap, nested, el.text("name", "title", "group", "category") ?: parentGroup, depth + 1)
                continue
            }
            addStream(streams, catMap, el, parentGroup)
        }
    }

    /** Counts bytes read from [src]; throws once more than [limit] have been consumed
     *  from the response body — a bounded guard against hostile/enormous lists. Guards
     *  both read paths: single-byte read() and read(buf, off, len). */
    private class LimitedInputStream(
        private val src: InputStream,
        private val limit: Long
    ) : InputStream() {
        private var count = 0L
        override fun read(): Int {
            val b = src.read()
            // Only real bytes are counted; end of stream (-1) passes through without touching the
            // count.
            if (b >= 0 && ++count > limit) throw ListLimitExceeded()
            return b
        }
        override fun read(buf: ByteArray, off: Int, len: Int): Int {
            val n = src.read(buf, off, len)
            // Count is updated before the limit test, so the read that crosses the cap throws. A
            // return of -1 (end of stream) or 0 never changes the count.
            if (n > 0 && (count + n).also { count = it } > limit) throw ListLimitExceeded()
            return n
        }
        override fun close() = src.close()
    }

    private class ListLimitExceeded : IOException(AppText.get("r7a_json_limit_exceeded"))
}
