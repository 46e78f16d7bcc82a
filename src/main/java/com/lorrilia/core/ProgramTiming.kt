package com.lorrilia.core

/** Where a programme stands against the clock. */
enum class ProgramTiming { PAST, NOW, NEXT, LATER }
