package com.lorrilia.core

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/** Çağrıyı bloklayarak yürütür; korutin iptal edilirse çağrı da iptal edilir. */
private suspend fun Call.awaitCancellable(): Response = suspendCancellableCoroutine { cont ->
    cont.invokeOnCancellation { cancel() }
    try {
        // execute blocks the current thread until a response or failure arrives.
        cont.resume(execute())
    } catch (e: Throwable) {
        // After cancellation the continuation is no longer active, so the exception is dropped.
        if (cont.isActive) cont.resumeWithException(e)
    }
}

/**
 * Connection-speed test for a stream.
 *
 *  - **Latency** — HEAD the stream's own origin host, the median of a few pings.
 *  - **Download speed** — time how much of the actual stream we pull over a fixed
 *    budget, with a byte cap. For an HLS stream we fetch the playlist, then its
 *    segments (descending to the first variant for a master playlist); for a direct
 *    stream we read up to the cap.
 *
 * DRM-protected and non-HTTP(S) streams are not sample-fetched; the result is then
 * marked as `speedSkipped`.
 */
object ConnectionTest {

    /** Bandwidth classes. */
    enum class Quality { UHD, FHD, HD, SD, LOW }

    data class Result(
        val latencyMs: Long? = null,
        val mbps: Double? = null,
        val bytes: Long = 0,
        val speedSkipped: Boolean = false,
    )

    private const val PINGS = 3
    /** Cap the download: never pull more than this many bytes … */
    const val MAX_BYTES = 15L * 1024 * 1024
    /** … or stop after this long, whichever comes first. */
    const val DOWNLOAD_MS = 8_000L

    // ── Latency: median HEAD ping to the origin host ──────────────────────────
    suspend fun latency(client: OkHttpClient, url: String): Long? = withContext(Dispatchers.IO) {
        // Keeps only the scheme, host and port, so the ping hits the origin root. An unparseable
        // url gives null.
        val base = url.toHttpUrlOrNull()?.let { "${it.scheme}://${it.host}:${it.port}/" }
            ?: return@withContext null
        // With redirects off, each ping times a single round trip to the origin.
        val ping = client.newBuilder()
            .callTimeout(8, TimeUnit.SECONDS)
            .followRedirects(false)
            .build()
        val samples = ArrayList<Long>()
        repeat(PINGS) {
            currentCoroutineContext().ensureActive()
            val t0 = System.nanoTime()
            try {
                val resp = ping.newCall(Request.Builder().url(base).head().build()).awaitCancellable()
                resp.close()
                // Any response counts as a sample, whatever its status. The time is truncated to
                // whole ms.
                samples.add((System.nanoTime() - t0) / 1_000_000)
            } catch (e: CancellationException) {
                throw e // user cancelled — don't treat as a ping failure
            } catch (e: Exception) {
                // a failed ping is simply not sampled
            }
        }
        median(samples)
    }

    // ── Speed: sample-download the stream, or its HLS segments ────────────────
    /**
     * [onProgress] is called as bytes arrive with `(bytesRead, elapsedMs)` so a UI can
     * show live progress; it is called off-Main, so post to it as needed.
     */
    suspend fun download(
        client: OkHttpClient,
        url: String,
        headers: Map<String, String>,
        drm: Boolean,
        onProgress: (bytesRead: Long, elapsedMs: Long) -> Unit = { _, _ -> },
    ): Result = withContext(Dispatchers.IO) {
        // Only plain HTTP(S), non-DRM streams are sample-fetched.
        if ((!url.startsWith("http://") && !url.startsWith("https://")) || drm) {
            // A skipped result leaves mbps and latencyMs null.
            return@withContext Result(speedSkipped = true)
        }
        val dl = client.newBuilder()
            .readTimeout(10, TimeUnit.SECONDS)
            .callTimeout(0, TimeUnit.SECONDS) // we bound by bytes+time manually below
            .build()

        var bytes = 0L
        var startNs = 0L

        fun request(target: String): Request =
            Request.Builder().url(target).apply { headers.forEach { (k, v) -> header(k, v) } }.build()

        fun elapsed() = (System.nanoTime() - startNs) / 1_000_000

        // The check runs before each read, so the total can pass MAX_BYTES by up to one 32 KiB
        // buffer.
        fun done() = bytes >= MAX_BYTES || elapsed() >= DOWNLOAD_MS

        // Read from the open body until the byte cap, the time budget, or end of stream.
        // Reports (bytes, elapsedMs) to the caller so the UI can show live progress.
        suspend fun drain(resp: Response) {
            val source = resp.body?.source() ?: return
            val buf = ByteArray(32 * 1024)
            val stream = source.inputStream()
            while (!done()) {
                currentCoroutineContext().ensureActive()
                val n = stream.read(buf)
                if (n < 0) break
                bytes += n
                onProgress(bytes, elapsed())
            }
        }

        try {
            startNs = System.nanoTime() // start the timer after client prep
            dl.newCall(request(url)).awaitCancellable().use { resp ->
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                // Peeking does not consume the body, so a direct stream's first 7 bytes are still
                // counted by drain. A body shorter than 7 bytes yields "" and is treated as a
                // direct stream.
                val peek = resp.body?.source()?.let { if (it.request(7)) it.peek().readUtf8(7) else "" } ?: ""
                if (peek.startsWith("#EXTM3U")) {
                    // Resolve the media playlist (descend one level for a master playlist),
                    // then pull its segments until the budget runs out.
                    var finalUrl = resp.request.url
                    // Reads the whole playlist and closes the body.
                    val text = resp.body?.string().orEmpty()
                    // Declared with var because a master playlist replaces the targets with the
                    // variant's segments.
                    var (isMaster, targets) = hlsTargets(text, finalUrl)
                    if (isMaster) {
                        val variant = targets.firstOrNull() ?: throw IOException("no variant")
                        finalUrl = variant
                        val vText = dl.newCall(request(finalUrl.toString()))
                            .awaitCancellable().use { it.body?.string().orEmpty() }
                        targets = hlsTargets(vText, finalUrl).second
                    }
                    // The clock restarts here, so the time spent fetching the playlist and variant
                    // is not counted. Playlist bytes are never added to the total, so only segment
                    // bytes are timed.
                    startNs = System.nanoTime()
                    for (seg in targets) { // segment downloads are themselves the sample
                        if (done()) break
                        // A segment with a non-success status is skipped and adds no bytes.
                        dl.newCall(request(seg.toString())).awaitCancellable().use { r ->
                            if (r.isSuccessful) drain(r)
                        }
                    }
                } else {
                    drain(resp) // a direct stream — read up to the cap
                }
            }
        } catch (e: CancellationException) {
            throw e // user cancelled — propagate, don't return partial results
        } catch (e: Exception) {
            // last-resort: keep whatever was read so far
            if (bytes == 0L) throw e
        }
        // For example, 15 MiB (15,728,640 bytes) over 8,000 ms gives about 15.73 Mbps, which
        // recommend maps to FHD.
        Result(mbps = mbps(bytes, elapsed()), bytes = bytes)
    }

    /** Mbps = 8·bytes / elapsedSec / 1e6. */
    fun mbps(bytes: Long, millis: Long): Double =
        if (bytes <= 0 || millis <= 0) 0.0
        else (8.0 * bytes) / 1_000_000.0 / (millis / 1000.0)

    /**
     * Pure: from an HLS playlist [text] and the playlist [base] URL, return whether it is
     * a master playlist and the URLs to sample. A master yields its **first** variant URI
     * (to descend into); a media playlist yields its segment URIs (the sample).
     */
    fun hlsTargets(text: String, base: HttpUrl): Pair<Boolean, List<HttpUrl>> {
        val lines = text.lines().map { it.trim() }
        // Text without #EXTM3U is not a playlist and yields (false, empty).
        if (lines.none { it.startsWith("#EXTM3U") }) return false to emptyList()
        return if (lines.any { it.startsWith("#EXT-X-STREAM-INF") }) {
            val idx = lines.indexOfFirst { it.startsWith("#EXT-X-STREAM-INF") }
            // Takes the first non-blank, non-tag line after the first STREAM-INF. If there is
            // none, the list is empty and the caller throws "no variant".
            val uri = lines.drop(idx + 1).firstOrNull { it.isNotEmpty() && !it.startsWith("#") }
            true to listOfNotNull(uri?.let { base.resolve(it) })
        } else {
            false to lines.filter { it.isNotEmpty() && !it.startsWith("#") }
                .mapNotNull { base.resolve(it) }
        }
    }

    /** Median of [values]; null if empty. */
    fun median(values: List<Long>): Long? {
        val s = values.sorted()
        // For an even count this returns the upper middle value, so [10, 20] gives 20. PINGS is
        // odd, so a full run gives the true middle.
        return if (s.isEmpty()) null else s[s.size / 2]
    }

    /** Map a bandwidth in Mbps to a quality tier. */
    fun recommend(mbps: Double): Quality = when {
        mbps >= 25.0 -> Quality.UHD
        mbps >= 8.0 -> Quality.FHD
        mbps >= 4.0 -> Quality.HD
        mbps >= 1.5 -> Quality.SD
        else -> Quality.LOW
    }
}
