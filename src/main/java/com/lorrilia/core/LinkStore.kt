/*
 * Keeps the recent-link list in links.json via Store; each change loads, edits and saves the whole
 * list.
 */
package com.lorrilia.core

import com.google.gson.reflect.TypeToken

/** links.json üzerinde "Son açılanlar" deposu; en yeni başta, sabitlenenler üstte. */
class LinkStore(private val store: Store) {

    private val type = object : TypeToken<List<LinkEntry>>() {}.type

    /**
     * Sorted with pinned entries first, then newest atMs first.
     */
    fun all(): List<LinkEntry> =
        store.load("links.json", type) { emptyList<LinkEntry>() }
            .sortedWith(compareByDescending<LinkEntry> { it.pinned }.thenByDescending { it.atMs })

    fun save(l: List<LinkEntry>) = store.save("links.json", l)

    fun add(e: LinkEntry) {
        // Removing entries with the same URL keeps URLs unique, and the re-added entry gets a
        // fresh timestamp.
        val cur = all().filter { it.url != e.url }
        save(listOf(e.copy(atMs = System.currentTimeMillis())) + cur)
    }

    fun remove(url: String) = save(all().filter { it.url != url })

    /**
     * Pinned entries survive.
     */
    fun clear() = save(all().filter { it.pinned })
}
