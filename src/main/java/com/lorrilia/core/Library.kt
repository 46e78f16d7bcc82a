/*
 * Builds all lookups once, at construction, from the given catalogs; later calls only read them.
 * For each content type, every catalog's streams of that type get a category label and are grouped
 * under it in insertion order. Each item is also stored in one map keyed by its item key, which
 * search scans.
 */
package com.lorrilia.core

/**
 * Bir veya daha fazla kataloglanmış listenin birleşik veri deposu.
 *
 * [merged] işaretliyse kategori etiketleri kaynak etiketiyle birleştirilir.
 */
class Library(
    val catalogs: List<Catalog>,
    val merged: Boolean,
) {
    /** tür -> kategori etiketi -> öğe (ekleme sırası korunur). */
    private val byType: MutableMap<IptvContentType, Map<String, List<Item>>> = HashMap()
    val all: Map<String, Item>

    init {
        val sources = if (merged) MergedCatalog.labels(catalogs.map { it.playlist }) else null
        val flat = LinkedHashMap<String, Item>()
        for (type in IptvContentType.values()) {
            val groups = LinkedHashMap<String, MutableList<Item>>()
            for (cat in catalogs) {
                val names = cat.categories.filter { it.type == type }.associate { it.id to it.name }
                // Covers category ids listed under a different content type; if neither map has
                // the id, the raw id is used, or "Diğer" when it is blank.
                val fallback = cat.categories.associate { it.id to it.name }
                for (s in cat.streams.filter { it.type == type }) {
                    val raw = names[s.categoryId] ?: fallback[s.categoryId]
                        ?: s.categoryId.ifBlank { "Diğer" }
                    val label =
                        if (merged) {
                            // Falls back to the playlist id when the merged labels have no entry
                            // for this playlist.
                            val tag = sources?.get(cat.playlist.id) ?: cat.playlist.id
                            MergedCatalog.categoryTitle(tag, raw)
                        } else {
                            raw
                        }
                    val item = Item(cat.playlist.id, s, label)
                    groups.getOrPut(label) { mutableListOf() }.add(item)
                    // A later item with the same key replaces the earlier one here, but both stay
                    // in their groups, so flat(type) can return more items than all holds.
                    flat[item.key] = item
                }
            }
            byType[type] = groups
        }
        all = flat
    }

    fun categories(type: IptvContentType): Map<String, List<Item>> = byType[type] ?: emptyMap()
    /**
     * Returns the groups' lists joined in label insertion order.
     */
    fun flat(type: IptvContentType): List<Item> = categories(type).values.flatten()

    /** Verilen kimliğe sahip listeyi döndürür; bulunamazsa null. */
    fun playlistOf(id: String): IptvPlaylist? =
        catalogs.firstOrNull { it.playlist.id == id }?.playlist

    /**
     * Büyük/küçük harf duyarsız ad araması. Sonuç sayısı [limit] ile sınırlıdır.
     */
    fun search(query: String, type: IptvContentType? = null, limit: Int = 300): List<Item> {
        val q = query.trim().lowercase()
        // A blank or whitespace-only query returns nothing rather than every item.
        if (q.isEmpty()) return emptyList()
        return all.values
            .asSequence()
            .filter { type == null || it.stream.type == type }
            .filter { it.stream.name.lowercase().contains(q) }
            .take(limit)
            .toList()
    }
}
