/*
 * Describes a proxy endpoint, checks whether it is usable and builds a java.net.Proxy from it.
 */
package com.lorrilia.core

import java.net.InetSocketAddress
import java.net.Proxy

data class ProxyConfig(val type: String = TYPE_HTTP, val host: String = "", val port: Int = 0,
                       val user: String? = null, val pass: String? = null) {
    companion object { const val TYPE_HTTP = "http"; const val TYPE_SOCKS5 = "socks5" }
    val valid get() = host.isNotBlank() && port in 1..65535
    val hasCredentials get() = !user.isNullOrBlank()
    /**
     * Any type string other than exactly socks5, including unknown values, becomes HTTP; the host
     * is trimmed first.
     */
    fun toProxy(): Proxy = Proxy(if (type == TYPE_SOCKS5) Proxy.Type.SOCKS else Proxy.Type.HTTP,
        InetSocketAddress.createUnresolved(host.trim(), port))   // لا DNS على الجهاز
    override fun toString() = "ProxyConfig($type, $host:$port)"
}
