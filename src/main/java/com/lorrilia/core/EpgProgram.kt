package com.lorrilia.core

/**
 * Bir yayın akışı programı.
 *
 * [title]/[description]: metin.
 * [startMs]/[endMs]: KAYAN gösterim aralığı — epgShiftMillis uygulanmış hali.
 * [sourceStartMs]/[sourceEndMs]: KAYMASIZ asıl aralık; kaydırma her zaman
 * bunlardan hesaplanır.
 */
data class EpgProgram(
    val title: String,
    val description: String?,
    val startMs: Long,
    val endMs: Long,
    val sourceStartMs: Long = startMs,
    val sourceEndMs: Long = endMs,
) {
    /**
     * Kaynak aralığı [epgShiftMillis] kadar kaydırılmış kopya döndürür.
     */
    fun shiftedByHours(hours: Int, extraMinutes: Int = 0): EpgProgram {
        // The shift always starts from the source times, so repeated calls never add up, and a
        // shift of 0 restores the original times.
        val shift = epgShiftMillis(hours, extraMinutes)
        return copy(startMs = sourceStartMs + shift, endMs = sourceEndMs + shift)
    }
}
