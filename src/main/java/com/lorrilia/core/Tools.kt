/*
 * Formats a byte count in steps of 1024, for example 1536 gives "1.5 KB", and negative counts give
 * "?".
 */
package com.lorrilia.core

/** صيغة حجم موحّدة للعرض. */
fun fmtBytes(b: Long): String = when {
    b < 0 -> "?"
    b < 1024 -> "$b B"
    b < 1024L * 1024 -> "%.1f KB".format(b / 1024.0)
    b < 1024L * 1024 * 1024 -> "%.1f MB".format(b / 1024.0 / 1024)
    else -> "%.2f GB".format(b / 1024.0 / 1024 / 1024)
}
