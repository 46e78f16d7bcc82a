/*
 * Reads and writes all media lists together as one JSON file through `Store`; when nothing can be
 * loaded, `all` falls back to an empty list.
 */
package com.lorrilia.core

import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/** File-backed store for the device's media lists. */
class MediaListStore(private val store: Store) {
    private val type: Type = object : TypeToken<List<MediaList>>() {}.type

    fun all(): List<MediaList> = store.load("medialists.json", type) { emptyList<MediaList>() }

    fun save(lists: List<MediaList>) = store.save("medialists.json", lists)
}
