package com.lorrilia.core

/**
 * Channel curation: renames, hides, custom ordering and the
 * client-side cleanup engine (prefix stripping / autotag removal). All pure
 * functions; a catalog is mapped through [apply].
 */
data class ChannelEdits(
    val renames: Map<String, String> = emptyMap(),
    val hidden: Set<String> = emptySet(),
    val order: Map<String, List<String>> = emptyMap(), // category → ordered keys
    val stripPrefixes: List<String> = emptyList(),
    val autoStrip: Boolean = false,
    val virtual: List<VirtualCategory> = emptyList(),
    // Categories hidden wholesale from the rail.
    val hiddenCategories: Set<String> = emptySet(),
    // User-defined left-rail order. Saved titles come first at apply time;
    // categories not in it still appear (at the end).
    val categoryOrder: List<String> = emptyList(),
) {
    fun displayName(item: Item): String =
        renames[item.key] ?: cleanName(item.stream.name, this)

    fun rename(key: String, name: String): ChannelEdits =
        copy(renames = if (name.isBlank()) renames - key else renames + (key to name.trim()))

    fun hide(key: String, on: Boolean = true): ChannelEdits =
        copy(hidden = if (on) hidden + key else hidden - key)

    fun hideCategory(title: String, on: Boolean = true): ChannelEdits =
        copy(hiddenCategories =
            if (on) hiddenCategories + title else hiddenCategories - title)

    /** Move [key] within [keys] (the category's current rendered list) and remember it. */
    fun move(category: String, keys: List<String>, key: String, delta: Int): ChannelEdits {
        // Appending a missing key keeps indexOf from returning -1, so a key absent from the
        // rendered list can still be placed.
        val list = keys.toMutableList().apply { if (key !in this) add(key) }
        val i = list.indexOf(key)
        // Clamping pins moves past either end to the first or last slot.
        val j = (i + delta).coerceIn(0, list.lastIndex)
        list.removeAt(i); list.add(j, key)
        // Previously saved keys not rendered now, such as hidden ones, are kept after the new
        // order so they return in place later.
        val rest = (order[category] ?: emptyList()).filterNot { it in list.toHashSet() }
        return copy(order = order + (category to (list + rest)))
    }

    fun resetOrder(category: String): ChannelEdits = copy(order = order - category)

    fun addVirtual(name: String): ChannelEdits =
        copy(virtual = virtual + VirtualCategory(Repository.newId(), name.trim().take(MAX_CATEGORY_NAME).ifBlank { "Yeni" }))

    fun deleteVirtual(id: String): ChannelEdits = copy(virtual = virtual.filterNot { it.id == id })

    fun toggleVirtual(id: String, key: String): ChannelEdits = copy(
        virtual = virtual.map {
            if (it.id != id) it
            else it.copy(keys = it.keys.toMutableList().apply { if (!remove(key)) add(key) })
        }
    )

    /**
     * Move [title] by [delta] within the saved category order, starting from
     * [all] when no order has been saved yet.
     */
    fun moveCategory(title: String, all: List<String>, delta: Int): ChannelEdits {
        val list = (if (categoryOrder.isEmpty()) all else categoryOrder).toMutableList()
        if (title !in list) list += title
        val i = list.indexOf(title)
        val j = (i + delta).coerceIn(0, list.lastIndex)
        list.removeAt(i); list.add(j, title)
        return copy(categoryOrder = list)
    }

    /** category title → displayed items, after all edits. */
    fun apply(cats: Map<String, List<Item>>, all: Map<String, Item>): LinkedHashMap<String, List<Item>> {
        val out = LinkedHashMap<String, List<Item>>()
        val titles = if (categoryOrder.isEmpty()) cats.keys.toList()
            else categoryOrder.filter { it in cats } + cats.keys.filterNot { it in categoryOrder }
        titles.forEach { t ->
            if (t in hiddenCategories) return@forEach
            val vs = (cats[t] ?: emptyList()).filterNot { it.key in hidden }
            val ordered = order[t]
            val list = if (ordered == null) vs else {
                val idx = ordered.withIndex().associate { it.value to it.index }
                // Keys without a saved position sort last; sortedBy is stable, so they keep
                // catalog order.
                vs.sortedBy { idx[it.key] ?: Int.MAX_VALUE }
            }
            if (list.isNotEmpty()) out[t] = list
        }
        // Virtual categories ignore hiddenCategories and saved order and are kept even when empty;
        // one sharing a real title replaces that list at its position.
        virtual.forEach { v ->
            out[v.name] = v.keys.mapNotNull { all[it] }.filterNot { it.key in hidden }
        }
        return out
    }

    companion object {
        const val MAX_CATEGORY_NAME = 60
        /**
         * Matches rail tags such as "TR: Kanal" or "|TR| Kanal", leaving "Kanal".
         */
        private val autoPrefix = Regex("^\\s*(?:[A-Z]{2,3}\\s*[:|\\-]|\\|[A-Z]{2,3}\\|)\\s*")

        fun cleanName(name: String, e: ChannelEdits): String {
            var s = name
            if (e.autoStrip) s = s.replace(autoPrefix, "")
            e.stripPrefixes.forEach { p ->
                if (p.startsWith("regex:")) runCatching {
                    // Only the first match is removed and the pattern is not anchored, so it can
                    // cut mid-name.
                    s = Regex(p.removePrefix("regex:")).replaceFirst(s, "")
                }.onFailure { /* invalid user regex → leave name untouched, never crash */ }
                else if (p.isNotBlank() && s.startsWith(p, ignoreCase = true)) s = s.substring(p.length)
            }
            // If stripping empties the name, the raw name is shown instead.
            return s.trim().ifEmpty { name }
        }
    }
}
