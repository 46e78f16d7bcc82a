/*
 * Audits one playlist and reports its state as a Result. audit bounds the whole check with a
 * timeout, runs it on the IO dispatcher and turns failures into ERROR results. run branches on the
 * playlist type: Xtream account data goes through classify, MAC only needs a working session, and
 * M3U or JSON sources go to auditFile. auditFile fetches the source over HTTP or opens it from
 * disk, then passes the stream to countEntries.
 */
package com.lorrilia.core

import java.io.BufferedReader
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.Request

/**
 * Checks the state of the user's lists: for Xtream accounts it reads the subscription
 * data (exp_date / status / connections); for M3U/JSON it fetches the playlist and
 * streams it by line (without storing it in memory) to count channels.
 */
object ListAudit {

    enum class State { OK, ERROR, EXPIRED }

    /**
     * countTruncated is true when counting stopped at the entry or size cap, so channelCount is
     * then only a lower bound.
     */
    data class Result(
        val state: State,
        val expDate: Long? = null,
        val maxConnections: String? = null,
        val activeConnections: String? = null,
        val channelCount: Int? = null,      // for M3U lists
        val countTruncated: Boolean = false,
        val message: String? = null,
    )

    /** Pure decision logic: server status + expiry vs current moment. */
    fun classify(status: String?, expDate: Long?, now: Long): State {
        /**
         * Status is trimmed and lowercased, so " Active " matches; a null status skips both status
         * checks.
         */
        val st = status?.trim()?.lowercase()
        if (st == "expired") return State.EXPIRED
        /**
         * An expiry of 0 or null means no expiry. Example: expDate 1000 and now 2000 give EXPIRED.
         * This check runs before the status check, so a past date wins over "active".
         */
        if (expDate != null && expDate > 0 && expDate < now) return State.EXPIRED
        /**
         * Any other non-empty status, such as "banned", gives ERROR; an empty status counts as OK.
         */
        if (st != null && st.isNotEmpty() && st != "active") return State.ERROR
        return State.OK
    }

    private const val MAX_ENTRIES = 200_000
    private const val MAX_BYTES = 64L * 1024 * 1024
    const val CALL_TIMEOUT_SECONDS = 25L

    suspend fun audit(repo: Repository, playlist: IptvPlaylist, now: Long = System.currentTimeMillis()): Result =
        try {
            // The timeout covers the whole run, including blocking network or file reads, which is
            // why they are moved to Dispatchers.IO.
            withTimeout(CALL_TIMEOUT_SECONDS * 1000) {
                withContext(Dispatchers.IO) { run(repo, playlist, now) }
            }
        } catch (_: TimeoutCancellationException) {
            Result(State.ERROR, message = "timeout")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure becomes ERROR, with its message cut to 120 characters.
            Result(State.ERROR, message = e.message?.take(120))
        }

    private suspend fun run(repo: Repository, playlist: IptvPlaylist, now: Long): Result {
        return when (playlist.type) {
            PlaylistType.XTREAM -> {
                // An unauthenticated account is ERROR whatever its status; an expiry of 0 or less
                // is reported as null.
                val info = repo.xtreamFor(playlist).getAccountInfo(playlist)
                Result(
                    state = if (!info.authenticated) State.ERROR
                        else classify(info.status, info.expDate, now),
                    expDate = info.expDate?.takeIf { it > 0 },
                    maxConnections = info.maxConnections,
                    activeConnections = info.activeConnections,
                    message = info.status,
                )
            }
            PlaylistType.MAC -> {
                // Only checks that a session can be set up; a failure throws and audit turns it
                // into ERROR.
                repo.stbFor(playlist).ensureSession(playlist, true)
                Result(State.OK)
            }
            PlaylistType.M3U, PlaylistType.JSON -> auditFile(repo, playlist)
        }
    }

    private fun auditFile(repo: Repository, playlist: IptvPlaylist): Result {
        val source = playlist.url.trim()
        return if (source.contains("://") && !source.startsWith("file://")) {
            // A copy of the shared client gets its own call timeout, so the request is bounded as
            // well.
            val client = repo.httpFor(playlist).newBuilder().callTimeout(CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS).build()
            val parsed = M3uParser.parseUrlAndHeaders(source)
            val req = Request.Builder().url(parsed.url).header("Accept", "*/*")
                .also { b -> parsed.requestHeaders(playlist.userAgent?.takeIf { it.isNotBlank() } ?: M3uParser.DEFAULT_USER_AGENT)
                    .forEach { (k, v) -> b.header(k, v) } }.build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return Result(State.ERROR, message = "HTTP ${resp.code}")
                val body = resp.body ?: return Result(State.ERROR)
                // JSON sources are checked only for a successful response with a body.
                if (playlist.type == PlaylistType.JSON) return Result(State.OK) // exists and responds
                // The playlist is read by line without storing it: the body can be large.
                val (count, truncated) = countEntries(body.byteStream())
                // A remote M3U with no EXTINF lines counts as ERROR.
                if (count == 0) Result(State.ERROR) else Result(State.OK, channelCount = count, countTruncated = truncated)
            }
        } else {
            val f = if (source.startsWith("file://")) File(URI(source)) else File(source)
            if (!f.isFile) return Result(State.ERROR, message = "file")
            val (count, truncated) = f.inputStream().use { countEntries(it) }
            // Local files return OK even with zero entries, and a count only for M3U.
            Result(State.OK, channelCount = if (playlist.type == PlaylistType.M3U) count else null,
                countTruncated = truncated)
        }
    }

    /** Streams the playlist reading line by line: EXTINF entries, with caps. */
    fun countEntries(input: InputStream, limit: Int = MAX_ENTRIES): Pair<Int, Boolean> {
        var entries = 0
        var sawHeader = false
        var bytes = 0L
        BufferedReader(InputStreamReader(input, Charsets.UTF_8), 32 * 1024).use { reader ->
            var first = true
            var line: String? = reader.readLine()
            while (line != null) {
                // Counts characters plus one per line break, not encoded bytes, so the size cap is
                // approximate for multibyte text.
                bytes += line.length + 1
                if (first) {
                    first = false
                    // Only the first line is checked for the header, after stripping a BOM and
                    // leading spaces.
                    sawHeader = line.trimStart('\uFEFF', ' ').startsWith("#EXTM3U", ignoreCase = true)
                }
                if (line.startsWith("#EXTINF", ignoreCase = true)) {
                    entries++
                    if (entries >= limit) return entries to true
                }
                if (bytes > MAX_BYTES) return entries to true
                line = reader.readLine()
            }
        }
        if (!sawHeader && entries <= 0) return 0 to false
        return entries to false
    }
}
