package com.lorrilia.core

/**
 * Classifies each programme's position in time — PAST, NOW, NEXT or LATER.
 */
object ProgramTimings {

    fun classify(hits: List<ProgramHit>, now: Long): List<ProgramTiming> {
        // The start of the earliest upcoming programme per channel; only that one is NEXT.
        val firstUpcomingStart = HashMap<String, Long>()
        for (h in hits) {
            // A programme starting exactly at now is NOW, not upcoming.
            if (h.program.startMs > now) {
                firstUpcomingStart.merge(h.item.key, h.program.startMs) { a, b -> minOf(a, b) }
            }
        }
        return hits.map { h ->
            when {
                h.program.endMs <= now -> ProgramTiming.PAST
                h.program.startMs <= now -> ProgramTiming.NOW
                // Upcoming programmes sharing the earliest start on one channel are all NEXT.
                h.program.startMs == firstUpcomingStart[h.item.key] -> ProgramTiming.NEXT
                else -> ProgramTiming.LATER
            }
        }
    }
}
