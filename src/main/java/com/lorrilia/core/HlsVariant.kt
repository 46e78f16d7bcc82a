package com.lorrilia.core

/** One HLS rendition. */
data class HlsVariant(val label: String, val url: String, val bandwidth: Long, val height: Int)
