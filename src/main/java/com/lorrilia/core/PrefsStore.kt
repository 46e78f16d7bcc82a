/*
 * Reads and writes Prefs as prefs.json through Store, with a default Prefs() as the fallback.
 */
package com.lorrilia.core

class PrefsStore(private val store: Store) {
    fun get(): Prefs = store.load("prefs.json", Prefs::class.java) { Prefs() }
    /**
     * Reloads current Prefs, applies f, then saves and returns the result.
     */
    fun update(f: (Prefs) -> Prefs): Prefs { val n = f(get()); store.save("prefs.json", n); return n }
}
