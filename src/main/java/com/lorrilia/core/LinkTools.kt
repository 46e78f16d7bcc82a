/*
 * Checks media URLs, guesses stream formats, builds request headers and runs a lightweight
 * reachability probe for a LinkEntry. For non-HTTP addresses, test relies on valid and
 * detectFormat only. For HTTP it sets the same headers headersOf yields, sends a ranged request
 * through the given OkHttpClient, and turns the response or exception into a LinkTestResult via
 * the two describe overloads. Every member is a constant or a stateless function, and only test
 * does I/O.
 */
package com.lorrilia.core

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import okhttp3.OkHttpClient
import okhttp3.Request

/** Bağlantı işlevleri: doğrulama, format tespiti (AUTO), özel başlık üretimi, hata teşhisi ve test. */
object LinkTools {

    /** IPTV/medya için desteklenen şemalar. */
    val schemes = listOf("http://", "https://", "rtsp://", "rtmp://", "udp://", "rtp://", "file://")

    /**
     * An empty value, as for DEFAULT, or an unknown key means no User-Agent header is sent, both
     * here and in headersOf.
     */
    val uaPresets: Map<String, String> = mapOf(
        "DEFAULT" to "",
        "CHROME" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36",
        "ANDROID" to "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36",
        "VLC" to "VLC/3.0.20 LibVLC/3.0.20",
        "SMARTTV" to "Mozilla/5.0 (SMART-TV; Linux; Tizen 7.0) AppleWebKit/537.36 (KHTML, like Gecko) SamsungBrowser/5.0 TV Safari/537.36",
    )

    /** Harici altyazı dosyası uzantıları. */
    val subtitleExt = listOf(".srt", ".vtt", ".ass", ".ssa")

    /** Kabul edilebilir bir medya adresi mi (desteklenen şemalardan biriyle başlıyor). */
    fun valid(url: String): Boolean =
        schemes.any { url.trim().startsWith(it, ignoreCase = true) } && url.trim().length > 8

    /** Adres bir altyazı dosyası mı (sorgu kısmı hariç uzantıya bakar). */
    fun isSubtitle(url: String): Boolean {
        // The query is cut off before matching, so a.SRT?x=1 counts as a subtitle.
        val p = url.substringBefore('?').lowercase()
        return subtitleExt.any { p.endsWith(it) }
    }

    /** URL uzantısı/içerik türünden adaptif format tahmini (AUTO modu). */
    fun detectFormat(url: String, contentType: String? = null): String {
        val u = url.substringBefore('?').lowercase()
        val ct = contentType?.lowercase().orEmpty()
        return when {
            // The first match wins, so a .m3u8 URL served with a DASH content type still reports
            // HLS.
            u.endsWith(".m3u8") || "mpegurl" in ct -> "HLS"
            u.endsWith(".mpd") || "dash" in ct -> "DASH"
            // Smooth is judged from the URL alone; for example, v.ism/manifest matches.
            u.endsWith("/manifest") || ".ism" in u -> "Smooth"
            else -> "Progresif"
        }
    }

    /** HTTP kodunu insan-okur etikete çevirir. */
    fun describe(code: Int): String = when {
        code in 200..299 -> "Erişilebilir"
        code == 401 -> "401: kimlik doğrulama gerekli"
        code == 403 -> "403: erişim reddedildi (başlık/User-Agent gerekebilir)"
        code == 404 -> "404: adres bulunamadı"
        code in 500..599 -> "$code: sunucu hatası"
        else -> "HTTP $code"
    }

    /** Ağ hatasını teşhis eder: DNS / TLS / zaman aşımı / bağlantı. */
    fun describe(e: Throwable): String = when (e) {
        is UnknownHostException -> "Alan adı çözülemedi (DNS)"
        is SSLException -> "TLS/sertifika hatası"
        is SocketTimeoutException -> "Zaman aşımı"
        is ConnectException -> "Bağlanılamadı"
        else -> e.message ?: e.javaClass.simpleName
    }

    /** Bağlantıyı hafifçe test eder (yalnız http/https için): Range ile ilk baytları ister. */
    fun test(http: OkHttpClient, e: LinkEntry): LinkTestResult {
        if (!e.url.startsWith("http", ignoreCase = true)) {
            return LinkTestResult(
                valid(e.url), 0, null, detectFormat(e.url), -1,
                if (valid(e.url)) "Ağ testi yalnız http/https için" else "Geçersiz adres",
            )
        }
        return try {
            // Asking for bytes 0-1023 keeps the probe small; a 206 reply counts as successful.
            val rb = Request.Builder().url(e.url.trim()).header("Range", "bytes=0-1023")
            uaPresets[e.ua].orEmpty().let { if (it.isNotEmpty()) rb.header("User-Agent", it) }
            if (e.origin.isNotBlank()) rb.header("Origin", e.origin).header("Referer", e.origin)
            if (e.cookie.isNotBlank()) rb.header("Cookie", e.cookie)
            // Custom lines come last, and header() replaces, so they override the preset
            // User-Agent, Origin, Referer or Cookie.
            parseHeaders(e.headers).forEach { (k, v) -> rb.header(k, v) }
            http.newCall(rb.build()).execute().use { r ->
                val ct = r.header("Content-Type")
                // The total is taken after the slash; bytes 0-1023/5000 gives 5000. A missing
                // header or a * total falls back to Content-Length, then to -1.
                val size = r.header("Content-Range")?.substringAfter('/')?.toLongOrNull()
                    ?: r.header("Content-Length")?.toLongOrNull() ?: -1L
                LinkTestResult(
                    ok = r.isSuccessful, code = r.code, contentType = ct,
                    format = if (e.format == "AUTO") detectFormat(e.url, ct) else e.format,
                    size = size, message = describe(r.code),
                )
            }
        } catch (t: Throwable) {
            // Any failure, including a URL the builder rejects, becomes ok=false with code 0.
            LinkTestResult(false, 0, null, detectFormat(e.url), -1, describe(t))
        }
    }

    /** "K: V" satırlarını haritaya çevirir. */
    fun parseHeaders(text: String): Map<String, String> =
        text.lines().mapNotNull { line ->
            val i = line.indexOf(':')
            // The split is at the first colon, so values keep their own colons. Lines without a
            // key are dropped, and later duplicates win.
            if (i > 0) line.substring(0, i).trim() to line.substring(i + 1).trim() else null
        }.toMap()

    /** Bir LinkEntry için istek başlık haritasını üretir. */
    fun headersOf(e: LinkEntry): Map<String, String> = buildMap {
        uaPresets[e.ua].orEmpty().let { if (it.isNotEmpty()) put("User-Agent", it) }
        if (e.origin.isNotBlank()) { put("Origin", e.origin); put("Referer", e.origin) }
        if (e.cookie.isNotBlank()) put("Cookie", e.cookie)
        // Parsed lines go last, overwriting preset entries with the same key.
        putAll(parseHeaders(e.headers))
    }
}
