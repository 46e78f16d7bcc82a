package com.lorrilia.core

/**
 * Bir temanın adları (tr/en) ve ARGB renkleri; light açık tema olduğunu belirtir.
 */
data class ThemeSpec(
    val id: String,
    val tr: String,
    val en: String,
    val bg: Long,
    val surface: Long,
    val raised: Long,
    val high: Long,
    val text: Long,
    val accent: Long,
    val onAccent: Long,
    val light: Boolean,
)
