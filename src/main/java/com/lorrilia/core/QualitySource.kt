package com.lorrilia.core

// مصدر بجودة + ترويسات خاصّةً به.
data class QualitySource(val label: String = "", val url: String = "",
                         val userAgent: String? = null, val referer: String? = null,
                         val origin: String? = null, val headers: Map<String, String>? = null)
