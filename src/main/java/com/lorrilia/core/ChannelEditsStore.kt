/*
 * Persists channel edits in edits_all.json via Store; Backup includes it through its edits_
 * prefix.
 */
package com.lorrilia.core

/** Kanal düzenlemeleri edits_all.json'da tutulur. */
class ChannelEditsStore(private val store: Store) {

    fun get(): ChannelEdits = store.load("edits_all.json", ChannelEdits::class.java) { ChannelEdits() }
    fun save(e: ChannelEdits) = store.save("edits_all.json", e)
}
