package com.lorrilia.core

/**
 * Tek bir kaynağın (veya birleşimlerinin) indirilmiş EPG verisi.
 * [programs]: kanal id'sine göre program listesi.
 * [nameToId]: normalize edilmiş kanal adı -> epg id (ad üzerinden eşleme için).
 */
class EpgData(
    val programs: Map<String, List<EpgProgram>>,
    val nameToId: Map<String, String>,
) {
    val isEmpty: Boolean get() = programs.isEmpty()

    /** Bir kanal için programları döndürür; yoksa boş liste. */
    fun forChannel(epgId: String?, name: String?): List<EpgProgram> {
        // Lookup order is exact id, then normalized name, then the id tried as a name.
        epgId?.let { programs[it] }?.let { return it }
        name?.let { nameToId[normalizeName(it)] }?.let { programs[it] }?.let { return it }
        // epg id'si doğrudan eşleşmediyse bir kez de ad olarak dene.
        epgId?.let { nameToId[normalizeName(it)] }?.let { programs[it] }?.let { return it }
        return emptyList()
    }

    companion object {
        val EMPTY = EpgData(emptyMap(), emptyMap())

        /**
         * Example: "TRT 1 HD" becomes "trt1hd".
         */
        fun normalizeName(s: String): String =
            s.lowercase().filter { it.isLetterOrDigit() }

        /**
         * Birden fazla kaynağın EPG'sini tek veride birleştirir. Aynı kanal
         * id'sindeki programlar birleşip başlangıca göre sıralanır, ad eşlemesi
         * (nameToId) de birleşir.
         *
         * [parts]'in SIRASI ÖNEMLİ: aynı kaynak başlangıcına sahip programlarda
         * listede önce gelen kaynak KAZANIR.
         */
        fun merge(parts: List<EpgData>): EpgData {
            if (parts.isEmpty()) return EMPTY
            // A single part is returned as is, without sorting or removing duplicates.
            if (parts.size == 1) return parts[0]
            val prog = HashMap<String, MutableList<EpgProgram>>()
            val names = HashMap<String, String>()
            for (p in parts) {
                for ((id, list) in p.programs) {
                    prog.getOrPut(id) { mutableListOf() }.addAll(list)
                }
                // Later parts overwrite earlier name mappings, unlike programs, where the earlier
                // part wins.
                names.putAll(p.nameToId)
            }
            // Aynı kanal birden fazla kaynakta olabilir -> çakışanları ayıkla, sırala.
            for ((_, list) in prog) {
                // sortBy is stable, so among equal starts the program from the earlier part stays
                // first and survives.
                list.sortBy { it.sourceStartMs }
                // Aynı kaynak başlangıcına sahip tekrarları at; ilk eklenen kalır.
                val iterator = list.iterator()
                var lastStart = Long.MIN_VALUE
                while (iterator.hasNext()) {
                    val ev = iterator.next()
                    // Only exact start duplicates are dropped. Overlapping programs with different
                    // starts all remain.
                    if (ev.sourceStartMs == lastStart) iterator.remove() else lastStart = ev.sourceStartMs
                }
            }
            return EpgData(prog, names)
        }
    }
}
