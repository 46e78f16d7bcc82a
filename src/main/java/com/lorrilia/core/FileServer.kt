/*
 * Serves registered local files over HTTP and supports byte ranges. urlFor starts the server on
 * first use on a free port, stores the file under a new id in a concurrent map and builds the URL
 * from the host supplier, that port and the encoded file name. A request to /f/<id>/... looks up
 * the id and streams either the whole file or the requested range in 64 KiB chunks. After stop,
 * the next urlFor starts a new server.
 */
package com.lorrilia.core

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/** Mini-HTTP-Server: liefert lokale Dateien (inkl. Range) aus. */
class FileServer(private val host: () -> String) {
    private var server: HttpServer? = null
    private var port: Int = 0
    private val files = ConcurrentHashMap<String, File>()

    /**
     * Synchronized so that concurrent first calls create only one server.
     */
    @Synchronized
    private fun ensure() {
        if (server != null) return
        val s = HttpServer.create(InetSocketAddress(0), 0)
        s.executor = Executors.newCachedThreadPool()
        s.createContext("/f/") { ex ->
            try {
                // Only the first segment after /f/ is the id; the file name that follows it is
                // ignored.
                val id = ex.requestURI.path.removePrefix("/f/").substringBefore('/')
                val file = files[id]
                if (file == null || !file.exists()) { ex.sendResponseHeaders(404, -1); return@createContext }
                val size = file.length()
                val range = ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").find(it) }
                var start = 0L
                var end = size - 1
                if (range != null) {
                    val first = range.groupValues[1].toLongOrNull()
                    val last = range.groupValues[2].toLongOrNull()
                    // A suffix range "bytes=-N" asks for the last N bytes.
                    start = first ?: (size - (last ?: size)).coerceAtLeast(0L)
                    // With size 1000: bytes=200- gives 200..999, bytes=0-499 gives 0..499 and
                    // bytes=-100 gives 900..999. An end is used only with an explicit start and is
                    // capped at the last byte.
                    end = last?.takeIf { first != null }?.coerceAtMost(size - 1) ?: (size - 1)
                }
                // A start past the end of the file, or a start after the end, gets 416 with the
                // total size.
                if (start >= size || start > end) {
                    ex.responseHeaders.add("Content-Range", "bytes */$size")
                    ex.sendResponseHeaders(416, -1); return@createContext
                }
                ex.responseHeaders.add("Content-Type", when (file.extension.lowercase()) {
                    "mp4", "m4v" -> "video/mp4"; "mkv" -> "video/x-matroska"
                    "mp3" -> "audio/mpeg"; "ts" -> "video/mp2t"; else -> "application/octet-stream"
                })
                ex.responseHeaders.add("Accept-Ranges", "bytes")
                if (range != null) ex.responseHeaders.add("Content-Range", "bytes $start-$end/$size")
                // The length is the inclusive span, end - start + 1.
                ex.sendResponseHeaders(if (range == null) 200 else 206, end - start + 1)
                RandomAccessFile(file, "r").use { raf ->
                    raf.seek(start)
                    var left = end - start + 1
                    val buf = ByteArray(64 * 1024)
                    while (left > 0) {
                        val n = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                        // Stops early if the file ends before the range is filled.
                        if (n < 0) break
                        ex.responseBody.write(buf, 0, n); left -= n
                    }
                }
            } catch (_: Throwable) {} finally { ex.close() }
        }
        s.start()
        server = s; port = s.address.port
    }

    /** Registriert eine Datei und liefert die Netzwerk-URL dafür. */
    fun urlFor(f: File): String {
        ensure()
        val id = Repository.newId()
        files[id] = f
        val enc = URLEncoder.encode(f.name, "UTF-8").replace("+", "%20")
        return "http://${host()}:$port/f/$id/$enc"
    }

    fun stop() { server?.stop(0); server = null }
}
