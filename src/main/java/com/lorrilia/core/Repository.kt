package com.lorrilia.core

/**
 * Şu anki ve sıradaki programı döndürür. [shiftHours] sıfır değilse
 * programlar o kadar saat kaydırılarak değerlendirilir; kaydırma yalnız
 * burada uygulanır, listeye yazılmaz.
 */
fun List<EpgProgram>.nowNext(nowMs: Long, shiftHours: Int): Pair<EpgProgram?, EpgProgram?> {
    val p = if (shiftHours == 0) this else map { it.shiftedByHours(shiftHours) }
    // Start is inclusive and end exclusive; the next program is simply the following element, so
    // list order matters.
    val i = p.indexOfFirst { nowMs < it.endMs && it.startMs <= nowMs }
    if (i < 0) return null to p.firstOrNull { it.startMs > nowMs }
    return p[i] to p.getOrNull(i + 1)
}
