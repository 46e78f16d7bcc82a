package com.lorrilia.core

import com.google.gson.reflect.TypeToken

/** Yerel hatırlatmalar. */
class ReminderStore(private val store: Store) {
    private val type = object : TypeToken<List<Reminder>>() {}.type
    fun all(): List<Reminder> = store.load("reminders.json", type, { emptyList<Reminder>() })
    fun save(list: List<Reminder>) = store.save("reminders.json", list)

    /** Varsa kaldırır, yoksa ekler. Yeni eklendiyse true döner. */
    fun toggle(r: Reminder): Boolean {
        val cur = all()
        return if (cur.any { it.id == r.id }) { save(cur.filterNot { it.id == r.id }); false }
        else { save(cur + r); true }
    }
    fun has(id: String) = all().any { it.id == id }

    /**
     * Zamanı gelmiş, ateşlenmemiş hatırlatmaları döndürür (son 5 dk penceresinde)
     * ve onları fired işaretler. Eski kayıtlar temizlenir.
     */
    fun due(nowMs: Long): List<Reminder> {
        val cur = all()
        // Window is (now − 5 min, now], so a reminder missed by more than five minutes never
        // fires.
        val hit = cur.filter { !it.fired && it.startMs <= nowMs && it.startMs > nowMs - 5 * 60_000 }
        if (hit.isNotEmpty()) {
            // Pruning runs only when something fires; entries that started over an hour ago are
            // dropped, fired or not.
            val kept = cur.filter { it.startMs > nowMs - 60 * 60_000 }  // temizlik
                .map { r -> if (hit.any { it.id == r.id }) r.copy(fired = true) else r }
            save(kept)
        }
        return hit
    }
}
