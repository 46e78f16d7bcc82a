package com.lorrilia.core

/** عنصر في سجل آخر ما تمت مشاهدته. */
data class HistoryEntry(
    val key: String = "",
    val name: String = "",
    val atMs: Long = 0
)
