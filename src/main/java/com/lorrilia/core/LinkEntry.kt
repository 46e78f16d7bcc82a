package com.lorrilia.core

/**
 * Kayıtlı bir bağlantının adresi, başlıkları ve oynatma ayarları.
 */
data class LinkEntry(
    val url: String = "",
    val title: String = "",
    val subtitle: String = "",
    val origin: String = "",
    val cookie: String = "",
    val headers: String = "",
    val format: String = "AUTO",
    val ua: String = "DEFAULT",
    val pinned: Boolean = false,
    val atMs: Long = 0L,
)
