/*
 * Probes stream URLs concurrently and reports which channel keys failed. scan filters and caps the
 * items, then runs alive for each on IO threads under a semaphore. It counts progress under a lock
 * and collects the keys whose probe returned false.
 */
package com.lorrilia.core

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * فحص سلامة القنوات: تتحقق أن رابط البث يُخدم فعلياً (تحميل بيانات، لا فيديو كامل).
 * يُعيد قائمة مفاتيح القنوات "الميتة".
 * يعمل بتوازٍ محدود.
 */
object HealthScanner {

    data class Result(val scanned: Int, val dead: List<String>)

    suspend fun scan(
        http: OkHttpClient,
        items: List<Item>,
        limit: Int = 300,
        /** عميل HTTP لكل عنصر، وإلا http العادي. */
        clientFor: (Item) -> OkHttpClient = { http },
        onProgress: (done: Int, total: Int) -> Unit = { _, _ -> }
    ): Result = coroutineScope {
        // Only URLs starting with http, ignoring case, are probed, and at most limit of them;
        // scanned reports this count, not items.size.
        val list = items.filter { it.stream.streamUrl.startsWith("http", true) }.take(limit)
        // At most eight probes run at once.
        val sem = Semaphore(8)
        var done = 0
        val dead = list.map { item ->
            async(Dispatchers.IO) {
                sem.withPermit {
                    val ok = alive(clientFor(item), item.stream)
                    // done is shared by IO threads, so the increment and the callback are
                    // serialized; onProgress runs on an IO thread.
                    synchronized(this@HealthScanner) { done++; onProgress(done, list.size) }
                    if (!ok) item.key else null
                }
            }
        }.awaitAll().filterNotNull()
        Result(list.size, dead)
    }

    fun alive(http: OkHttpClient, s: IptvStream): Boolean = try {
        // Anything after '|' is dropped from the URL, and only the first 2048 bytes are requested.
        val rb = Request.Builder().url(s.streamUrl.substringBefore('|'))
            .header("Range", "bytes=0-2047")
        s.userAgent?.let { rb.header("User-Agent", it) }
        s.referer?.let { rb.header("Referer", it) }
        // Any exception, including hitting this eight-second call timeout, makes alive return
        // false.
        val c = http.newBuilder().callTimeout(8, TimeUnit.SECONDS).build()
        c.newCall(rb.build()).execute().use { r ->
            when {
                !r.isSuccessful -> false
                // Playlist URLs must also return a body containing #EXTM3U.
                s.streamUrl.contains(".m3u8", true) ->
                    (r.body?.string() ?: "").contains("#EXTM3U")
                else -> true   // قناة مباشرة (ts/…): النجاح يكفي
            }
        }
    } catch (_: Exception) { false }
}
