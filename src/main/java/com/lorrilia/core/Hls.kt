package com.lorrilia.core

import java.net.URI
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * HLS manifest parsing. used to:
 *  - expose the adaptive rendition ladder as explicit choices;
 *  - detect encrypted key-delivery schemes in a manifest.
 */
object Hls {

    /** Parse a master playlist into its rendition ladder, sorted highest-bandwidth first. */
    fun parseVariants(text: String, baseUrl: String): List<HlsVariant> {
        if (!text.contains("#EXT-X-STREAM-INF")) return emptyList()
        val lines = text.lines()
        val out = mutableListOf<HlsVariant>()
        for (i in lines.indices) {
            val line = lines[i]
            if (!line.startsWith("#EXT-X-STREAM-INF")) continue
            val bw = Regex("BANDWIDTH=(\\d+)").find(line)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
            // Height is the second RESOLUTION number; without it the label uses bandwidth, e.g.
            // 2500000 gives "2500 kbps".
            val res = Regex("RESOLUTION=(\\d+)x(\\d+)").find(line)?.groupValues?.get(2)?.toIntOrNull() ?: 0
            // The URI is the next non-blank line that is not a tag; a STREAM-INF with no such line
            // after it is skipped.
            val uri = lines.drop(i + 1).firstOrNull { it.isNotBlank() && !it.startsWith("#") }?.trim() ?: continue
            // Relative URIs resolve against the manifest URL; if resolution throws, the raw URI is
            // kept.
            val abs = runCatching { URI(baseUrl).resolve(uri).toString() }.getOrDefault(uri)
            out += HlsVariant(
                label = if (res > 0) "${res}p" else "${bw / 1000} kbps",
                url = abs,
                bandwidth = bw,
                height = res,
            )
        }
        // Duplicate URLs keep their first entry; variants without BANDWIDTH carry 0 and sort last.
        return out.distinctBy { it.url }.sortedByDescending { it.bandwidth }
    }

    private fun fetch(http: OkHttpClient, url: String, headers: Map<String, String>): String {
        val rb = Request.Builder().url(url)
        headers.forEach { (k, v) -> rb.header(k, v) }
        http.newCall(rb.build()).execute().use { return it.body?.string().orEmpty() }
    }

    /** Variant ladder for a master playlist; empty if not an .m3u8 URL, not a master, or on failure. */
    fun variants(http: OkHttpClient, url: String, headers: Map<String, String> = emptyMap()): List<HlsVariant> =
        runCatching {
            if (!url.contains(".m3u8", true)) return@runCatching emptyList()
            parseVariants(fetch(http, url, headers), url)
        }.getOrDefault(emptyList())

    /** True when the manifest references an encrypted key-delivery scheme (SAMPLE-AES, skd, Widevine). */
    fun isProtected(http: OkHttpClient, url: String, headers: Map<String, String> = emptyMap()): Boolean =
        runCatching {
            if (!url.contains(".m3u8", true)) return@runCatching false
            val text = fetch(http, url, headers)
            // Only the Widevine match ignores case.
            text.contains("SAMPLE-AES") || text.contains("skd://") || text.contains("streamingkeydelivery") ||
                text.contains("widevine", true)
        }.getOrDefault(false)
}
