package com.lorrilia.core

import java.net.Authenticator
import java.net.PasswordAuthentication
import java.util.concurrent.CopyOnWriteArrayList

import okhttp3.Credentials
import okhttp3.OkHttpClient

/**
 * Turns a playlist's per-source [ProxyConfig] into the OkHttp client used to fetch it.
 *
 * - HTTP proxy: `Proxy-Authorization: Basic` header added from the proxy authenticator.
 * - SOCKS5: JDK-level auth. A process-wide [Authenticator] answers SOCKS username/password
 *   challenges for registered proxies, keyed by host and port.
 */
object PlaylistNet {

    /**
     * Copy-on-write lets the authenticator read while client() adds entries from other threads.
     */
    private val socks = CopyOnWriteArrayList<ProxyConfig>()
    @Volatile private var installed = false

    /** A client routed through [cfg] (or [base] unchanged when there is no/invalid proxy). */
    fun client(base: OkHttpClient, cfg: ProxyConfig?): OkHttpClient {
        if (cfg == null || !cfg.valid) return base

        if (cfg.type == ProxyConfig.TYPE_SOCKS5 && cfg.hasCredentials) {
            // Entries are deduplicated by host (case-insensitive) and port; an edited user or
            // password replaces the stored entry.
            val i = socks.indexOfFirst { it.host.equals(cfg.host, true) && it.port == cfg.port }
            if (i < 0) socks.add(cfg) else socks[i] = cfg
            // This is safe to call repeatedly because install() runs its body once.
            install()
        }

        return base.newBuilder()
            .proxy(cfg.toProxy())
            .proxyAuthenticator { _, response ->
                // HTTP proxies: attach Basic credentials once. SOCKS5 auth is
                // handled by the JDK Authenticator, so return null there.
                if (response.request.header("Proxy-Authorization") == null &&
                    cfg.type == ProxyConfig.TYPE_HTTP && cfg.hasCredentials
                ) {
                    // Credentials are added only when the header is absent; on a repeated 407 this
                    // returns null and stops retrying.
                    response.request.newBuilder()
                        .header("Proxy-Authorization", Credentials.basic(cfg.user ?: "", cfg.pass ?: ""))
                        .build()
                } else null
            }
            .build()
    }

    /**
     * The flag under the lock ensures the process-wide default Authenticator is replaced only
     * once.
     */
    @Synchronized private fun install() {
        if (installed) return
        installed = true
        Authenticator.setDefault(object : Authenticator() {
            override fun getPasswordAuthentication(): PasswordAuthentication? {
                // Only answer SOCKS challenges.
                if (!requestingProtocol.orEmpty().startsWith("SOCKS", ignoreCase = true)) return null
                val host = requestingHost ?: return null
                val c = socks.firstOrNull { it.host.equals(host, true) && it.port == requestingPort } ?: return null
                return PasswordAuthentication(c.user ?: "", (c.pass ?: "").toCharArray())
            }
        })
    }
}
