package com.lorrilia.core

import java.util.Comparator

private class EpgStartComparator<T> : Comparator<T> {
    /**
     * Orders by startMs ascending; an element that is not an EpgProgram throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as EpgProgram).startMs, (b as EpgProgram).startMs)
}
