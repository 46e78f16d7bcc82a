/*
 * Builds catalogues from temporary files and checks the library features. The tests cover merged
 * browsing and search, channel edits and their persistence, folding quality variants into one
 * channel, re-applying a saved zap order, and the named favourite lists. Each test starts from
 * catalogOf fixtures written as "Category|Name" pairs.
 */
package com.lorrilia.core

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LibraryTest {
    @TempDir lateinit var dir: File

    @Test
    fun `browse merges two lists under source labels`() {
        val a = catalogOf(dir, "a", "Home", "News|One", "Sport|Two")
        val b = catalogOf(dir, "b", "Home", "News|Three")
        val lib = Library(listOf(a, b), merged = true)
        // When two sources have the same name, the second is labelled "(2)", so its categories
        // stay separate.
        assertEquals(listOf("Home · News", "Home · Sport", "Home (2) · News"), lib.categories(IptvContentType.LIVE).keys.toList())
        assertEquals(listOf("One", "Two", "Three"), lib.flat(IptvContentType.LIVE).map { it.stream.name })
        // Search ignores case.
        assertEquals(listOf("Three"), lib.search("THR").map { it.stream.name })
        assertEquals("b", lib.playlistOf("b")!!.id)
        val all = listOf(a.playlist, b.playlist)
        // With merging on, no selection means every playlist is used, while a selection that
        // leaves out some playlists returns null.
        assertEquals(all, MergedCatalog.selection(all, true, null))
        assertNull(MergedCatalog.selection(all, true, setOf("a")))
        // A blank name falls back to the host and port plus the type, and the credentials are left
        // out of the label.
        assertEquals("host:8080 · Xtream", a.playlist.copy(name = "", type = PlaylistType.XTREAM, url = "http://bob:pw@host:8080/c").displayName())
        assertEquals("Home", a.playlist.displayName())
    }

    @Test
    fun `channel edits rename, hide, order and keep in the store`() {
        val lib = Library(listOf(catalogOf(dir, "a", "A", "News|TR: One", "News|Two", "News|Three", "Sport|Four")), false)
        val cats = lib.categories(IptvContentType.LIVE)
        val keys = cats.getValue("News").map { it.key }
        // Rename the second channel, hide the third, hide the Sport category, move "Second" one
        // place up, and move Sport one place earlier in the category order.
        var e = ChannelEdits(autoStrip = true)
            .rename(keys[1], "Second").hide(keys[2]).hideCategory("Sport")
            .move("News", keys, keys[1], -1).moveCategory("Sport", cats.keys.toList(), -1)
        val v = e.addVirtual("Mine")
        e = v.toggleVirtual(v.virtual.single().id, keys[0])
        val out = e.apply(cats, lib.all)
        // Sport is hidden, so only News and the added virtual category "Mine" remain.
        assertEquals(listOf("News", "Mine"), out.keys.toList())
        // "TR: One" is shown as "One" because of autoStrip, and "Second" now comes first because
        // of the move.
        assertEquals(listOf("Second", "One"), out.getValue("News").map { e.displayName(it) })
        assertEquals(listOf(keys[0]), out.getValue("Mine").map { it.key })
        assertEquals(listOf("Sport", "News"), e.categoryOrder)
        // Resetting the order of News restores the catalogue order while keeping the rename.
        assertEquals(listOf("One", "Second"), e.resetOrder("News").apply(cats, lib.all).getValue("News").map { e.displayName(it) })
        // A "regex:" entry strips any prefix that matches the pattern, not only a literal one.
        assertEquals("One", ChannelEdits.cleanName("|TR| One", ChannelEdits(stripPrefixes = listOf("regex:^\\|TR\\|"))))
        val store = ChannelEditsStore(Store(dir))
        store.save(e)
        // The edits must survive a save and get through the store without change.
        assertEquals(e, store.get())
    }

    @Test
    fun `quality copies become one channel`() {
        val items = Library(listOf(catalogOf(dir, "a", "A", "News|Kanal HD", "News|Kanal SD", "News|Kanal FHD", "News|Other")), false)
            .flat(IptvContentType.LIVE)
        val merged = QualityMerge.merge(items, QualityMerge.PREF_HD)
        // The HD, SD and FHD copies of "Kanal" fold into a single "Kanal" entry, and "Other" is
        // unaffected.
        assertEquals(listOf("Kanal", "Other"), merged.map { it.stream.name })
        val k = merged[0]
        assertEquals(listOf("FHD", "HD", "SD"), k.stream.qualities.map { it.label })
        // With the HD preference, the current label is "HD" even though FHD ranks higher.
        assertEquals("HD", QualityMerge.currentLabel(k))
        assertEquals("SD", QualityMerge.lowerThan(k, "HD")!!.label)
        // There is nothing below SD to fall back to.
        assertNull(QualityMerge.lowerThan(k, "SD"))
        val (fav, added) = QualityMerge.toggleFavorite(k, emptySet())
        assertTrue(added)
        // The group counts as a favourite if any of its member keys is a favourite.
        assertTrue(QualityMerge.isFavorite(k, setOf(items[1].key)))
        // Toggling a group that is already a favourite removes every member key, not just one.
        assertFalse(QualityMerge.toggleFavorite(k, fav + items[1].key).first.any { it in k.stream.memberKeys })
        // Hiding one member hides all three copies.
        assertEquals(items.take(3).map { it.key }.toSet(), QualityMerge.expandHidden(items, setOf(items[2].key)))
        assertEquals(k.key, QualityMerge.groupOf(items[2].key, merged)!!.key)
    }

    @Test
    fun `zap order reapplies saved order within category slots`() {
        val q = Library(listOf(catalogOf(dir, "a", "A", "News|One", "Sport|Two", "News|Three")), false).all.values.toList()
        val edits = ChannelEdits(order = mapOf("News" to listOf(q[2].key, q[0].key)))
        // The saved News order (Three, One) is placed into the positions News held (first and
        // third), so Sport keeps the middle slot.
        assertEquals(listOf("Three", "Two", "One"), ZapOrder.reapply(q, edits).map { it.stream.name })
        assertEquals(q, ZapOrder.reapply(q, ChannelEdits()))
    }

    @Test
    fun `favourite lists are created, renamed, toggled, merged and deleted`() {
        // The name is trimmed, and an empty name receives the default "Liste".
        var l = FavoriteLists.create(FavoriteLists.create(emptyList(), " Films "), "")
        val (a, b) = l.map { it.id }
        assertEquals(listOf("Films", "Liste"), l.map { it.name })
        l = FavoriteLists.rename(l, b, "Kids")
        l = FavoriteLists.toggle(FavoriteLists.toggle(FavoriteLists.toggle(l, a, "k1"), b, "k2"), b, "k1")
        // Toggling k1 again in list a removes it, leaving a empty.
        l = FavoriteLists.toggle(l, a, "k1")
        assertEquals(listOf<String>(), l[0].keys)
        // Merging list a into list b appends a's key k3 to b and removes a.
        l = FavoriteLists.merge(FavoriteLists.toggle(l, a, "k3"), a, b)
        assertEquals(listOf("Kids"), l.map { it.name })
        assertEquals(listOf("k2", "k1", "k3"), l[0].keys)
        assertTrue(FavoriteLists.delete(l, b).isEmpty())
    }
}
