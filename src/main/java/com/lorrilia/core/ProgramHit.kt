package com.lorrilia.core

/** A matched [EpgProgram] with the channel it airs on and whether it can be watched from the archive. */
data class ProgramHit(val item: Item, val program: EpgProgram, val archived: Boolean)
