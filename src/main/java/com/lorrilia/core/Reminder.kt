/*
 * Holds one reminder; id joins key and startMs with a pipe, so key abc at 1000 gives abc|1000.
 */
package com.lorrilia.core

// نموذج المنبّه.
data class Reminder(val key: String = "", val channelName: String = "", val title: String = "",
                    val startMs: Long = 0, val switchChannel: Boolean = false,
                    val fired: Boolean = false) {
    val id get() = "$key|$startMs"
}
