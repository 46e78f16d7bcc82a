package com.lorrilia.core

/**
 * Kumanda tuşu → eylem eşlemeleri. Android bağımlılığı yok.
 */
object RemoteKeys {

    /** UI anahtar sırası. */
    val actions: List<String> = listOf(
        "NONE", "GUIDE", "FAVORITE", "PREV_CHANNEL", "AUDIO_SUB", "RECORD",
        "MULTIVIEW", "SEARCH", "CHANNEL_LIST", "INFO", "NEXT_CHANNEL", "RECENTS",
    )

    /** Çeviri: (eylem → (TR, EN)). */
    val actionNames: Map<String, Pair<String, String>> = mapOf(
        "NONE" to ("Yok" to "None"),
        "GUIDE" to ("Rehber" to "Guide"),
        "FAVORITE" to ("Favori" to "Favorite"),
        "PREV_CHANNEL" to ("Önceki kanal" to "Previous channel"),
        "AUDIO_SUB" to ("Ses/Altyazı" to "Audio/Subtitles"),
        "RECORD" to ("Kayıt" to "Record"),
        "MULTIVIEW" to ("Çoklu ekran" to "Multi-view"),
        "SEARCH" to ("Arama" to "Search"),
        "CHANNEL_LIST" to ("Kanal listesi" to "Channel list"),
        "INFO" to ("Bilgi" to "Info"),
        "NEXT_CHANNEL" to ("Sonraki kanal" to "Next channel"),
        "RECENTS" to ("Son izlenenler" to "Recents"),
    )

    const val MAX_BINDINGS = 40

    /**
     * Varsayılan bağlamalar: F1-F4 ve uzun Enter.
     */
    val defaults: List<RemoteBinding> = listOf(
        RemoteBinding("F1", false, "RECORD"),
        RemoteBinding("F2", false, "AUDIO_SUB"),
        RemoteBinding("F3", false, "FAVORITE"),
        RemoteBinding("F4", false, "GUIDE"),
        RemoteBinding("Enter", true, "FAVORITE"),
    )

    /** Aktif bağlamalar: kullanıcının kendisi + kullanıcı aynı (tuş, uzun mu)
     *  için atamadıysa varsayılanlardan kalanı. */
    fun effective(user: List<RemoteBinding>): List<RemoteBinding> {
        // Keys compare case-insensitively; a user entry, even one set to "NONE", hides the default
        // for that key and press length.
        val over = user.map { it.key.lowercase() to it.long }.toSet()
        // User entries come first, so lookup's firstOrNull picks them over any default for the
        // same key.
        return user + defaults.filter { (it.key.lowercase() to it.long) !in over }
    }

    /** Etkin tablodan eylem ("NONE" değilse). */
    fun lookup(map: List<RemoteBinding>, key: String, long: Boolean): String? =
        effective(map).firstOrNull { it.key.equals(key, true) && it.long == long }
            ?.action?.takeIf { it != "NONE" }

    /**
     * (tuş, uzun) için eylemi atar; en fazla MAX_BINDINGS kayıt tutulur. Eylem
     * "NONE" ve varsayılan yoksa kayıt silinir; varsayılan varsa "NONE" olarak
     * saklanır ve varsayılanı engeller.
     */
    fun assign(map: List<RemoteBinding>, key: String, long: Boolean, action: String): List<RemoteBinding> {
        // Every earlier entry for this key and press length is removed, so the pair is stored at
        // most once.
        val rest = map.filterNot { it.key.equals(key, true) && it.long == long }
        val hasDefault = defaults.any { it.key.equals(key, true) && it.long == long }
        // "NONE" is stored only when it must block a default.
        val next = if (action == "NONE" && !hasDefault) rest
                   else rest + RemoteBinding(key, long, action)
        // The new entry is appended last, so trimming to MAX_BINDINGS drops the oldest bindings,
        // never the one just assigned.
        return next.takeLast(MAX_BINDINGS)
    }
}
