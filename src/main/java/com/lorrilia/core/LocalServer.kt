/*
 * Runs a small HTTP server on the local network so a phone can add playlists, send links, drive a
 * control panel and move backups in and out. start binds the server and sends every request
 * through safe into handle, which parses the query and POST form, checks the per-run six-digit
 * token and the per-address wrong-code count, then dispatches by path and method to the
 * constructor callbacks or to Backup with store. page, indexPage and panelPage build HTML strings
 * whose forms send the token back as a hidden t field. stop releases the server and clears the
 * wrong-code counts.
 */
package com.lorrilia.core

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Telefondan liste/link eklemek ve web paneli için yerel HTTP sunucusu.
 * Her istek, token ile eşleşen bir t parametresi gerektirir.
 */
class LocalServer(
    private val store: Store,
    private val onAddPlaylist: (IptvPlaylist) -> String,
    private val onLink: (String) -> Unit,
    private val statusJson: () -> String,
    private val onRefresh: () -> Unit,
    private val onPanelAction: (action: String, id: String) -> String = { _, _ -> "" },
    private val panelLists: () -> List<Pair<String, String>> = { emptyList() },
) {
    // Null while stopped; running is derived from it, and start uses it to do nothing when already
    // started.
    private var server: HttpServer? = null
    /** 6 haneli erişim kodu; her istekte t parametresi olarak beklenir. */
    val token: String = "%06d".format(SecureRandom().nextInt(1_000_000))
    /** Yanlış kod sayısı, adres başına; sınırı aşan adres sunucu yeniden başlayana dek reddedilir. */
    private val wrongCodes = ConcurrentHashMap<String, Int>()
    // Read back from the bound socket after start, so a preferredPort of 0 becomes the port the OS
    // actually chose.
    var port = 0
        private set

    val running: Boolean get() = server != null

    /** LAN IP'si; bulunamazsa 127.0.0.1. */
    fun lanAddress(): String = runCatching {
        // Any exception while listing interfaces turns into null, as does finding no match, and
        // both fall back to 127.0.0.1. Only up, non-loopback interfaces count, and the first
        // site-local IPv4 address (10/8, 172.16/12 or 192.168/16) wins.
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { it.isSiteLocalAddress }?.hostAddress
    }.getOrNull() ?: "127.0.0.1"

    /** Telefonda açılacak tam adres (token dahil). */
    fun url(path: String = "/"): String = "http://${lanAddress()}:$port$path?t=$token"

    // With preferredPort 0 the OS picks a free port; a backlog of 0 asks for the system default.
    fun start(preferredPort: Int = 0) {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress(preferredPort), 0).apply {
            // Four worker threads can run handle at once, which is why wrongCodes is a
            // ConcurrentHashMap updated with merge.
            executor = Executors.newFixedThreadPool(4)
            // Tüm istekler tek bağlamdan handle'a gider; yol ayrımı orada yapılır.
            createContext("/") { ex -> safe(ex) { handle(ex) } }
            start()
        }
        port = server!!.address.port
    }

    // stop(0) does not wait for open exchanges, and the pool is shut down after the server stops
    // handing it work. Clearing wrongCodes here is what lifts a lockout.
    fun stop() { server?.stop(0); (server?.executor as? ExecutorService)?.shutdown(); server = null; wrongCodes.clear() }

    private fun safe(ex: HttpExchange, f: () -> Unit) {
        // Any throwable from the handler becomes a 500 with its message, and the exchange is
        // closed in finally whether the handler returned or threw.
        try { f() } catch (t: Throwable) { reply(ex, 500, "Hata: ${t.message}") } finally { ex.close() }
    }

    private fun reply(ex: HttpExchange, code: Int, body: String, type: String = "text/html; charset=utf-8") {
        // The length sent is the byte count, not the character count: "Ş" is two UTF-8 bytes. An
        // empty body gives length 0, which the JDK server treats as chunked encoding.
        val b = body.toByteArray()
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }

    private fun query(ex: HttpExchange): Map<String, String> {
        // rawQuery keeps percent escapes so that parseForm decodes each key and value exactly
        // once; no query gives an empty map.
        val q = ex.requestURI.rawQuery ?: ""
        return parseForm(q)
    }
    // Pieces without '=' are dropped, only the first '=' splits, so "a=b=c" gives a to "b=c", and
    // a repeated key keeps its last value. "t=000042&url=a+b" gives t to "000042" and url to "a
    // b". A malformed % escape throws and ends in a 500 through safe.
    fun parseForm(s: String): Map<String, String> =
        s.split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to
                URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
    // '&' is replaced first so that the entities added afterwards are not escaped a second time.
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val q = query(ex)
        val form = if (ex.requestMethod == "POST")
            // The whole POST body is read and parsed as a URL-encoded form; other methods get an
            // empty form.
            parseForm(String(ex.requestBody.readBytes())) else emptyMap()
        // The query wins over the form, which lets GET links and POST forms both carry the code.
        val t = q["t"] ?: form["t"]
        val from = ex.remoteAddress.address.hostAddress
        // This check comes before the token check, so after ten wrong codes an address gets 429
        // even when it later sends the right one.
        if ((wrongCodes[from] ?: 0) >= MAX_WRONG_CODES) return reply(ex, 429, page("Çok fazla deneme", ""))
        if (t != token) {
            // Only a wrong code counts; a request with no t at all gets 403 without raising the
            // count.
            if (t != null) wrongCodes.merge(from, 1, Int::plus)
            return reply(ex, 403, page("Erişim kodu gerekli",
                "<p>Masaüstü uygulamasındaki QR kodunu okutun ya da adresi tam kopyalayın.</p>"))
        }

        when {
            path == "/" && ex.requestMethod == "GET" -> reply(ex, 200, indexPage())
            path == "/add" && ex.requestMethod == "POST" -> {
                // A missing or unknown type falls through to M3U, and a blank EPG field is stored
                // as null.
                val type = form["type"] ?: "M3U"
                val url = (form["url"] ?: "").trim()
                if (url.isEmpty()) return reply(ex, 400, page("Hata", "<p>Adres boş.</p>"))
                val id = Repository.newId()
                val p = when (type) {
                    "XTREAM" -> IptvPlaylist(id, form["name"] ?: "", PlaylistType.XTREAM,
                        url, username = form["user"], password = form["pass"])
                    "MAC" -> IptvPlaylist(id, form["name"] ?: "", PlaylistType.MAC,
                        url, mac = form["mac"])
                    else -> IptvPlaylist(id, form["name"] ?: "", PlaylistType.M3U, url,
                        epgUrl = form["epg"]?.ifBlank { null })
                }
                // The callback's message is escaped because page inserts the body unescaped.
                reply(ex, 200, page("Tamam", "<p>${esc(onAddPlaylist(p))}</p>" +
                    "<p><a href=\"/?t=$token\">Geri</a></p>"))
            }
            path == "/link" && ex.requestMethod == "POST" -> {
                val url = (form["url"] ?: "").trim()
                // Links are handed to onLink only if LinkTools.valid accepts them; otherwise the
                // reply is 400.
                if (!LinkTools.valid(url)) return reply(ex, 400, page("Hata", "<p>Geçersiz adres.</p>"))
                onLink(url)
                reply(ex, 200, page("Gönderildi", "<p>Link masaüstüne iletildi.</p>" +
                    "<p><a href=\"/?t=$token\">Geri</a></p>"))
            }
            // These two routes answer any method; panelPage's script fetches /api/status with a
            // GET.
            path == "/panel" -> reply(ex, 200, panelPage())
            path == "/api/status" -> reply(ex, 200, statusJson(), "application/json; charset=utf-8")
            path == "/panel/refresh" && ex.requestMethod == "POST" -> {
                onRefresh()
                reply(ex, 200, page("Yenileniyor", "<p>Listeler yenileniyor.</p>" +
                    "<p><a href=\"/panel?t=$token\">Panele dön</a></p>"))
            }
            path == "/panel/action" && ex.requestMethod == "POST" -> {
                // A missing action or id reaches the callback as an empty string.
                val msg = onPanelAction(form["a"] ?: "", form["id"] ?: "")
                reply(ex, 200, page("Tamam", "<p>${esc(msg)}</p>" +
                    "<p><a href=\"/panel?t=$token\">Panele dön</a></p>"))
            }
            // Answers any method, and like import it passes the access code to Backup.
            path == "/transfer/export" ->
                reply(ex, 200, Backup.create(store, true, token),
                    "application/json; charset=utf-8")
            path == "/transfer/import" && ex.requestMethod == "POST" -> {
                // The form field data holds the payload, and an empty string is passed on when it
                // is absent.
                Backup.restore(store, form["data"] ?: "", token)
                reply(ex, 200, page("Alındı", "<p>Veriler alındı. " +
                    "Uygulamayı yeniden başlatın.</p>"))
            }
            else -> reply(ex, 404, page("Bulunamadı", ""))
        }
    }

    // title is escaped here but body is not, so callers must escape any dynamic text they put in
    // it.
    private fun page(title: String, body: String) = "<!doctype html><html><head>" +
        "<meta charset=utf-8><meta name=viewport content='width=device-width,initial-scale=1'>" +
        "<title>LORRILIA</title><style>body{font-family:sans-serif;background:#0b0d11;color:#ecedf2;max-width:520px;" +
        "margin:24px auto;padding:0 16px}input,select,textarea{width:100%;padding:10px;margin:4px 0 12px;" +
        "background:#191d24;color:#ecedf2;border:1px solid #2b303b;border-radius:6px;box-sizing:border-box}" +
        "button{padding:10px 18px;background:#4c8dff;color:#081120;border:0;border-radius:6px;font-weight:600}" +
        "a{color:#4c8dff}</style></head><body><h2>${esc(title)}</h2>$body</body></html>"

    // Each form repeats the token as a hidden t, and its field names are the ones the /add and
    // /link branches read.
    private fun indexPage() = page("LORRILIA - Telefondan ekle",
        "<form method=post action=/add>" +
        "<input type=hidden name=t value=$token>" +
        "<label>Tür</label><select name=type><option>M3U</option><option>XTREAM</option>" +
        "<option>MAC</option></select><label>Ad</label><input name=name>" +
        "<label>Adres</label><input name=url><label>EPG (M3U)</label><input name=epg>" +
        "<label>Kullanıcı (Xtream)</label><input name=user><label>Şifre (Xtream)</label>" +
        "<input name=pass type=password><label>MAC</label><input name=mac>" +
        "<button>Listeyi ekle</button></form>" +
        "<h3>Link gönder</h3><form method=post action=/link>" +
        "<input type=hidden name=t value=$token><input name=url placeholder='http://...'>" +
        "<button>Gönder</button></form>" +
        "<p><a href=\"/panel?t=$token\">Web panel</a></p>")

    private fun panelPage(): String {
        // Each list gets its own form with its id; the clicked button's name=a value tells handle
        // whether to activate or delete.
        val lists = panelLists().joinToString("") { (id, name) ->
            "<div style='margin:8px 0;padding:8px;background:#12151b;border-radius:6px'>" +
            "${esc(name)}" +
            "<form method=post action=/panel/action style='display:inline;margin-left:8px'>" +
            "<input type=hidden name=t value=$token><input type=hidden name=id value='${esc(id)}'>" +
            "<button name=a value=activate>Etkinleştir</button> <button name=a value=delete>Sil</button></form></div>" }
        // The playback form sends the fixed id "x" because these actions target no list.
        val ctl =
            "<h3>Oynatma</h3><form method=post action=/panel/action>" +
            "<input type=hidden name=t value=$token><input type=hidden name=id value=x>" +
            "<button name=a value=pause>Oynat/Duraklat</button> <button name=a value=stop>Durdur</button> " +
            "<button name=a value=next>Sonraki kanal</button> <button name=a value=prev>Önceki kanal</button></form>"
        // The status box starts as placeholder text and is filled once from /api/status when the
        // page loads.
        return page("LORRILIA - Web panel", lists + ctl +
        "<h3>Durum</h3><pre id=s>yükleniyor</pre>" +
        "<form method=post action=/panel/refresh><input type=hidden name=t value=$token>" +
        "<button>Listeleri yenile</button></form>" +
        "<script>fetch('/api/status?t=$token').then(r=>r.json()).then(j=>{document.getElementById('s')" +
        ".textContent=JSON.stringify(j,null,2)})</script>")
    }

    // Wrong codes allowed per address before it is refused with 429 until stop.
    private companion object { const val MAX_WRONG_CODES = 10 }
}
