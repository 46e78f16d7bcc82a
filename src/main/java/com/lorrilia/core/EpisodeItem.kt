package com.lorrilia.core

/**
 * Bir dizinin tek bölümü.
 */
data class EpisodeItem(
    val id: String,
    val name: String,
    /** Varsa alt yazılı akış url'si. */
    val subUrl: String? = null,
    /** Varsa dublajlı akış url'si. */
    val dubUrl: String? = null,
    /** Akışın mime türü. */
    val mimeType: String? = null,
    /** Akış istekleri için başlıklar. */
    val userAgent: String? = null,
    val referer: String? = null,
)
