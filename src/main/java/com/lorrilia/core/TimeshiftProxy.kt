/*
 * Runs a loopback HTTP server that relays one upstream stream to a local player through an
 * in-memory queue of byte chunks. open() starts the server on first use, closes any previous
 * session and returns a URL whose path carries the new session id. Each accepted connection looks
 * that id up, starts a pump thread that reads upstream into the queue, and writes queued chunks to
 * the socket. Both sides coordinate through the session's lock with wait and notifyAll, and the
 * closed and ended flags stop both loops.
 */
package com.lorrilia.core

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * خادم محلي للتأخّر الزمني: يسحب الدفق من السيرفر إلى ذاكرة مؤقتة ويسلّمه للمشغّل،
 * ويُسقط الأقدم إذا تجاوزت الذاكرة نافذة التأخّر المطلوبة.
 */
class TimeshiftProxy(
    private val http: OkHttpClient,
    private val windowSec: (Int) -> Long = { it * 60L },
) {
    // Set once by ensure(); port is the port the OS assigned, and it is embedded in every URL that
    // open() returns.
    private var server: ServerSocket? = null
    private var port = 0
    // Daemon threads do not keep the JVM alive, so connection handlers cannot block process exit.
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "lorrilia-timeshift").apply { isDaemon = true } }
    // Written by open() and closeCurrent() and read from handler threads, hence a concurrent map
    // keyed by session id.
    private val sessions = ConcurrentHashMap<String, Session>()
    /** جلسة واحدة فقط: فتح تأخّر جديد يُغلق السابق. */
    @Volatile var current: Session? = null; private set

    class Session(
        val id: String, val url: String, val headers: Map<String, String>,
        val windowMin: Int, val client: OkHttpClient? = null,
    ) {
        /**
         * Guarded by lock: the pump appends at the back and the handler polls from the front.
         */
        val chunks = ArrayDeque<ByteArray>()
        @Volatile var backlog = 0L      // بايتات مُنزَّلة لم يُسلِّمها المشغّل بعد
        @Volatile var total = 0L        // مجموع ما نُزّل (لتقدير المتوسط)
        @Volatile var dropped = 0L      // ما أُسقط بسبب تجاوز النافذة
        @Volatile var closed = false
        @Volatile var ended = false
        @Volatile var served = 0L       // ما سلّمناه للمشغّل هذي الجلسة
        val startMs = System.currentTimeMillis()
        val lock = Object()
        /**
         * متوسط معدّل القراءة الفعلي (بايت/ثا). قبل 4 ثوانٍ أو 100KB يُعطى 500KB/s افتراضياً.
         */
        fun rate(): Double {
            val sec = (System.currentTimeMillis() - startMs) / 1000.0
            // After 10 s with 3,000,000 bytes read, this returns 300,000 B/s. Earlier samples are
            // too small, so the fallback keeps the window limit from collapsing.
            return if (sec < 4.0 || total < 100_000) 500_000.0 else total / sec
        }
        /**
         * With a backlog of 1,500,000 bytes at the 500,000 B/s fallback, this gives 3000 ms.
         */
        fun behindMs() = (backlog / rate() * 1000).toLong()
    }

    private fun ensure(): Unit = synchronized(this) {
        if (server != null) return
        // Port 0 lets the OS pick a free port, and binding to loopback keeps the server off
        // external interfaces.
        val s = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        server = s; port = s.localPort
        Thread({
            while (!s.isClosed) {
                // accept() throws once stop() closes the socket, which ends this thread.
                val sock = try { s.accept() } catch (_: Throwable) { return@Thread }
                pool.execute { runCatching { handle(sock) }; runCatching { sock.close() } }
            }
        }, "lorrilia-timeshift-accept").apply { isDaemon = true; start() }
    }

    fun open(url: String, headers: Map<String, String>, windowMin: Int, client: OkHttpClient? = null): String {
        ensure()
        closeCurrent()
        val s = Session(Repository.newId() + Repository.newId(), url, headers, windowMin, client)
        sessions[s.id] = s
        current = s
        return "http://127.0.0.1:$port/t/${s.id}"
    }

    fun closeCurrent() {
        // Waking the lock lets a handler blocked in wait() see closed and return.
        current?.let { it.closed = true; synchronized(it.lock) { it.lock.notifyAll() }; sessions.remove(it.id) }
        current = null
    }

    fun stop() { closeCurrent(); runCatching { server?.close() }; server = null }

    /** هل يُفيد التأخّر؟ روابط http فقط وليست m3u8. */
    fun applies(url: String): Boolean =
        !url.substringBefore('?').endsWith(".m3u8", true) && url.startsWith("http", true)

    private fun handle(sock: Socket) {
        sock.sendBufferSize = 32 * 1024
        sock.tcpNoDelay = true
        val input = sock.inputStream
        val head = StringBuilder()
        // Reads the request head one byte at a time until the blank line, capped at 16 KB.
        while (head.length < 16 * 1024 && !head.endsWith("\r\n\r\n")) {
            val b = input.read(); if (b < 0) return; head.append(b.toChar())
        }
        // For "GET /t/abc?x=1 HTTP/1.1" this yields "/t/abc", so the lookup key is "abc".
        val path = head.toString().substringBefore("\r\n").split(' ').getOrNull(1)?.substringBefore('?') ?: ""
        val output = sock.outputStream
        val s = sessions[path.removePrefix("/t/")] ?: run {
            output.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            output.flush(); return
        }
        // Each new player request restarts the upstream fetch, so bytes buffered for an earlier
        // connection are discarded rather than replayed, and the earlier pump's end is forgotten.
        synchronized(s.lock) { s.chunks.clear(); s.backlog = 0; s.ended = false }
        val rb = Request.Builder().url(s.url)
        for ((k, v) in s.headers) rb.header(k, v)
        val call = (s.client ?: http).newCall(rb.build())
        lateinit var pump: Thread
        pump = Thread({
            try {
                call.execute().use { r ->
                    val ins = r.body?.byteStream() ?: return@use
                    val buf = ByteArray(32 * 1024)
                    while (!s.closed) {
                        val n = ins.read(buf); if (n < 0) break
                        val c = buf.copyOf(n)
                        synchronized(s.lock) {
                            s.chunks.addLast(c); s.backlog += n; s.total += n
                            // إسقاط الأقدم عند تجاوز النافذة مع إبقاء آخر قطعة دوماً.
                            val limit = ((windowSec(s.windowMin) * s.rate()).toLong())
                                .coerceAtLeast(256 * 1024L)
                            // With windowMin 30 and the default windowSec, the limit at the
                            // fallback rate is 1800 × 500,000 = 900,000,000 bytes. The 256 KB
                            // floor applies only when that product is smaller.
                            while (s.backlog > limit && s.chunks.size > 1) {
                                val d = s.chunks.pollFirst()!!; s.backlog -= d.size; s.dropped += d.size
                            }
                            s.lock.notifyAll()
                        }
                    }
                }
            } catch (_: Throwable) {}
            // Reached after end of stream, failure or close, so the handler returns once the queue
            // drains.
            s.ended = true
            synchronized(s.lock) { s.lock.notifyAll() }
        }, "lorrilia-timeshift-pump").apply { isDaemon = true; start() }
        // However the loop ends, finally cancels the upstream call and interrupts the pump.
        try {
            // No Content-Length is sent, so the body runs until the connection closes.
            output.write("HTTP/1.1 200 OK\r\nContent-Type: video/mp2t\r\nConnection: close\r\n\r\n".toByteArray())
            output.flush()
            while (!s.closed) {
                val c = synchronized(s.lock) {
                    // The 500 ms timeout rechecks the flags even if no notify arrives.
                    while (s.chunks.isEmpty() && !s.ended && !s.closed) s.lock.wait(500)
                    val d = s.chunks.pollFirst()
                    if (d != null) s.backlog -= d.size
                    d
                } ?: if (s.ended || s.closed) return else continue
                output.write(c); output.flush()
                s.served += c.size
            }
        } finally { call.cancel(); pump.interrupt() }
    }
}
