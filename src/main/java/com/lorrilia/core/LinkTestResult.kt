package com.lorrilia.core

/** Bir bağlantı testinin sonucu. */
data class LinkTestResult(
    val ok: Boolean,
    val code: Int,            // HTTP kodu; ağ dışı ya da hata için 0
    val contentType: String?, // ör. application/vnd.apple.mpegurl
    val format: String,       // AUTO tespiti: HLS / DASH / Smooth / Progresif
    val size: Long,           // bayt; bilinmiyorsa -1
    val message: String,
)
