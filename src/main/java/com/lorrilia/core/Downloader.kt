package com.lorrilia.core

import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Dosya indirme ortak yardımcısı.
 *
 * - [copy]: tek bir URL'i diske yazar. Senkron/bloklayıcıdır, bu yüzden ana
 *   iş parçacığından değil, bir arka plan iş parçacığından çağrılmalıdır.
 * - [safeName]: dosya adına güvenli hale getirir.
 */
object Downloader {

    /**
     * @param headers   HTTP başlıkları. Varsayılan boş.
     * @param maxMs     Azami indirme süresi (ms). Varsayılan sınırsız; aşılınca
     *                  indirme erken sonlanır (YARIM DOSYA KALIR).
     * @param isCancelled Yazma döngüsü içinde sürekli sorgulanan iptal bayrağı.
     *                    true dönünce indirme erken sonlanır (YARIM DOSYA KALIR).
     * @param onProgress (yazılanBayt, toplamBayt).
     */
    fun copy(
        http: OkHttpClient,
        url: String,
        dest: File,
        headers: Map<String, String> = emptyMap(),
        maxMs: Long = Long.MAX_VALUE,
        isCancelled: () -> Boolean = { false },
        onProgress: (written: Long, total: Long) -> Unit = { _, _ -> },
    ) {
        dest.parentFile?.mkdirs()
        val rb = Request.Builder().url(url)
        for ((k, v) in headers) rb.header(k, v)
        // Okuma zaman aşımı 30 sn; toplam süre ayrıca maxMs ile sınırlanır.
        val c = http.newBuilder()
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
        // A failed HTTP status throws before dest is opened, so an existing file is not touched.
        c.newCall(rb.build()).execute().use { r ->
            if (!r.isSuccessful) throw IllegalStateException("HTTP ${r.code}")
            val body = r.body ?: throw IllegalStateException("Boş yanıt")
            // OkHttp returns -1 here when the length is unknown, so onProgress may get total = -1.
            val total = body.contentLength()
            val start = System.currentTimeMillis()
            var written = 0L
            // Opening the stream empties dest before any byte arrives. On cancel, timeout or an
            // exception, the partial file is left in place.
            dest.outputStream().use { out ->
                body.byteStream().use { input ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        if (isCancelled()) break
                        // Checked only between reads, so one stalled read can run up to the
                        // 30-second read timeout past maxMs.
                        if (System.currentTimeMillis() - start > maxMs) break
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        written += n
                        onProgress(written, total)
                    }
                }
            }
        }
    }

    /**
     * Replaces path-reserved characters, then trims and cuts the name to 120 chars. A blank result
     * becomes "dosya". Example: "a/b?" gives "a_b_".
     */
    fun safeName(s: String): String =
        s.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim().take(120).ifEmpty { "dosya" }
}
