/*
 * Sorts EPG programs by startMs, earliest first; equal starts compare as 0.
 */
package com.lorrilia.core

import java.util.Comparator

private class EpgStartComparator : Comparator<EpgProgram> {
    /**
     * Orders by startMs ascending.
     */
    override fun compare(a: EpgProgram, b: EpgProgram): Int = compareValues(a.startMs, b.startMs)
}
