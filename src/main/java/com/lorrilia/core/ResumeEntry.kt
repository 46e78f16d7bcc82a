/*
 * Playback resume point with duration, title and last-update time; all default to zero/empty.
 */
package com.lorrilia.core

data class ResumeEntry(
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val title: String = "",
    val updatedMs: Long = 0L,
)
