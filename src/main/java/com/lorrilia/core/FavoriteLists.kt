/*
 * Manages user favorite lists without changing its inputs: every function takes the current lists
 * and returns a new list, which callers must store. Names are trimmed and capped at MAX_NAME
 * characters. toggle and merge give the edited list a fresh key list through copy.
 */
package com.lorrilia.core

/** CRUD-Helfer für benutzerdefinierte Favoritenlisten – rein funktional. */
object FavoriteLists {
    fun create(lists: List<FavoriteList>, name: String): List<FavoriteList> =
        lists + FavoriteList(id = Repository.newId(), name = name.trim().take(MAX_NAME).ifEmpty { "Liste" })

    fun rename(lists: List<FavoriteList>, id: String, name: String): List<FavoriteList> =
        lists.map { if (it.id == id) it.copy(name = name.trim().take(MAX_NAME).ifEmpty { it.name }) else it }

    fun delete(lists: List<FavoriteList>, id: String): List<FavoriteList> =
        lists.filterNot { it.id == id }

    fun toggle(lists: List<FavoriteList>, id: String, key: String): List<FavoriteList> =
        lists.map {
            if (it.id != id) it
            else {
                val k = it.keys.toMutableList()
                // remove returns false when the key is absent, so the key is added instead; for
                // example, toggling b in [a, b] gives [a].
                if (!k.remove(key)) k.add(key)
                it.copy(keys = k)
            }
        }

    /** Führt [fromId] mit [intoId] zusammen (Schlüssel vereinigen, Quelle entfernen). */
    fun merge(lists: List<FavoriteList>, fromId: String, intoId: String): List<FavoriteList> {
        // An unknown fromId returns the lists unchanged; if intoId is absent, the source is still
        // removed.
        val from = lists.firstOrNull { it.id == fromId } ?: return lists
        val base = lists.filterNot { it.id == fromId }
        return base.map {
            if (it.id == intoId) it.copy(keys = (it.keys + from.keys).distinct().toMutableList()) else it
        }
    }

    const val MAX_NAME = 120
}
