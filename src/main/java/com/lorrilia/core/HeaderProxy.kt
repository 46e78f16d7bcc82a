package com.lorrilia.core

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

// Local HTTP proxy that adds the stored request headers to every request for a media URL.
// Serves /p/{id} as a pass-through and rewrites .m3u8 playlists so segments route back through us.
class HeaderProxy(
    private val baseHttp: OkHttpClient,
    private val viaClient: (String) -> OkHttpClient? = { null }
) {

    private class Target(val url: String, val headers: Map<String, String>) {
        // Proxied address of each reference in the last fetch of this playlist, by its URL.
        @Volatile var refs: Map<String, String> = emptyMap()
    }

    private val targets = ConcurrentHashMap<String, Target>()
    private var server: HttpServer? = null
    private var port = 0

    @Synchronized
    private fun ensure() {
        if (server != null) return
        // Port 0 lets the OS pick a free loopback port, read back after start.
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.executor = Executors.newCachedThreadPool()
        // Any failure becomes a 502; if headers were already sent that second send throws and is
        // ignored, and the exchange is always closed.
        s.createContext("/p/") { ex -> try { handle(ex) } catch (_: Throwable) { try { ex.sendResponseHeaders(502, -1) } catch (_: Throwable) {} } finally { ex.close() } }
        s.start()
        server = s
        port = s.address.port
    }

    /** True when the headers contain a User-Agent or Referer that must be sent through the proxy. */
    fun needed(headers: Map<String, String>) = headers.keys.any {
        it.equals("User-Agent", true) || it.equals("Referer", true) || it.equals("Referrer", true)
    }

    fun wrap(url: String, headers: Map<String, String>): String {
        ensure()
        val id = Repository.newId() + Repository.newId()
        targets[id] = Target(url, headers)
        return "http://127.0.0.1:$port/p/$id"
    }

    fun stop() { server?.stop(0); server = null; targets.clear() }

    private fun handle(ex: HttpExchange) {
        val t = targets[ex.requestURI.path.removePrefix("/p/")] ?: run { ex.sendResponseHeaders(404, -1); return }
        val rb = Request.Builder().url(t.url)
        t.headers.forEach { (k, v) -> if (!k.equals(Repository.VIA_HEADER, true)) rb.header(k, v) }
        // X-Lorrilia-Via selects the client used for the upstream request instead of being sent
        val via = t.headers[Repository.VIA_HEADER]
        // An unknown via value falls back to the base client.
        val client = if (via != null) (viaClient(via) ?: baseHttp) else baseHttp
        // The client's Range is forwarded so seeking works, and the upstream status (e.g. 206)
        // passes through.
        val range = ex.requestHeaders.getFirst("Range")
        if (range != null) rb.header("Range", range)
        client.newCall(rb.build()).execute().use { resp ->
            val ctype = resp.header("Content-Type") ?: ""
            val body = resp.body
            // The query is ignored so "list.m3u8?token=x" still counts as a playlist.
            val isM3u8 = t.url.substringBefore('?').endsWith(".m3u8", true) || ctype.contains("mpegurl", true)
            // An upstream error passes through with its status instead of being rewritten.
            if (isM3u8 && body != null && resp.isSuccessful) {
                val text = body.string()
                // A reference still listed keeps its id; those that left the playlist are removed.
                val refs = HashMap<String, String>()
                val out = text.lines().joinToString("\n") { line ->
                    val l = line.trim()
                    when {
                        l.isEmpty() -> line
                        // Tag lines keep their text, and only quoted URI="..." attributes are
                        // rewritten.
                        l.startsWith("#") -> Regex("URI=\"([^\"]+)\"").replace(line) {
                            "URI=\"" + mapUri(t, it.groupValues[1], refs) + "\""
                        }
                        else -> mapUri(t, l, refs)
                    }
                }.toByteArray()
                (t.refs - refs.keys).values.forEach { targets.remove(it.substringAfterLast("/p/")) }
                t.refs = refs
                ex.responseHeaders.add("Content-Type", "application/vnd.apple.mpegurl")
                // The length is recomputed because rewriting changes the playlist size.
                ex.sendResponseHeaders(200, out.size.toLong())
                ex.responseBody.write(out)
            } else {
                if (ctype.isNotEmpty()) ex.responseHeaders.add("Content-Type", ctype)
                resp.header("Content-Range")?.let { ex.responseHeaders.add("Content-Range", it) }
                resp.header("Accept-Ranges")?.let { ex.responseHeaders.add("Accept-Ranges", it) }
                val len = body?.contentLength() ?: -1L
                // A length of 0 makes HttpServer use chunked encoding when the size is unknown
                ex.sendResponseHeaders(resp.code, if (len >= 0) len else 0)
                body?.byteStream()?.use { it.copyTo(ex.responseBody) }
            }
        }
    }

    // Relative references resolve against the playlist URL and keep its headers; an unparsable URL
    // leaves the reference unchanged.
    private fun mapUri(t: Target, ref: String, refs: MutableMap<String, String>): String =
        runCatching { URI(t.url).resolve(ref).toString() }.getOrDefault(ref).let { url ->
            refs.getOrPut(url) { t.refs[url] ?: wrap(url, t.headers) }
        }
}
