package com.lorrilia.core

/**
 * M3U listelerindeki **kalite kopyalarını tek kanal altında toplama.**
 *
 * Bazı listeler aynı kanalı kalite başına ayrı kaydeder:
 *  - `Kanal SD` / `Kanal HD` / `Kanal FHD` / `Kanal 4K`
 *  - `Kanal 4K HEVC` (çift token) — hem çözünürlük hem codec
 *  - `Kanal H.264` / `Kanal H.265`
 *  - `Kanal Yedek` (yedek kaynak)
 *  - `Kanal [HD]`, `Kanal 1080P` …
 *
 * Aynı listede aynı anahtara düşen ve en fazla tek rehber kimliği taşıyan canlı kanallar tek
 * öğede birleşir; diğer kopyalar `qualities` alternatifleri olarak gelir, tercih edilen kalite
 * varsayılan çalınır. Favori/gizli işlemleri grubun
 * [com.lorrilia.core.IptvStream.memberKeys]'ine **üye-kapsamlı** uygulanır.
 */
object QualityMerge {

    /** Grubun varsayılan kalite tercihi. */
    const val PREF_BEST = 0
    const val PREF_FHD = 1
    const val PREF_HD = 2
    const val PREF_SD = 3

    class Parsed(
        /** Kalite token'ları ayıklanmış görünür isim. */
        val display: String,
        /** Görünür isimden üretilen birleştirme anahtarı ([foldKey]). */
        val key: String,
        /** Bulunma sırasıyla tekilleştirilmiş kalite etiketleri (örn. `FHD HEVC`). */
        val labels: List<String>,
        /** Seçim sıralaması: yüksek daha iyi. Yedek = en kötü. */
        val rank: Int,
        /** İsimde yedek etiketi (`Yedek`/`Backup`) var mı? */
        val backup: Boolean,
    )

    private const val RANK_4K = 60
    private const val RANK_FHD = 50
    private const val RANK_HEVC = 45
    private const val RANK_HD = 40
    private const val RANK_PLAIN = 30
    private const val RANK_SD = 20
    private const val RANK_BACKUP = 10

    /** Token kendi kendine ayrılmalı: sola/sağa harf-rakam bitişmesin. Alt çizgi serbest (`_HD`). */
    private val tokenRegex = Regex(
        "(?<![\\p{L}\\p{N}])(4K|UHD|2160P|FHD|FULL\\s?HD|1080[PI]|HEVC|H\\.?265|H\\.?264|HD|720P|SD|576P|480P|YEDEK|BACKUP)(?![\\p{L}\\p{N}])",
        RegexOption.IGNORE_CASE,
    )

    private val bracketRegex = Regex("[\\[(][^\\[\\](){}]*[\\])]")

    private val spaces = Regex("\\s+")

    /** Eşleşen token'ı kanonik etikete ve sıralamaya çevirir; tanınmayan (yedek) token BACKUP olur. */
    private fun canonical(token: String): Pair<String, Int> {
        // Spaces and dots are removed before matching, so `Full HD` becomes `FULLHD` and `H.265`
        // becomes `H265`. Only YEDEK/BACKUP matches reach the else branch.
        val t = token.uppercase().replace(" ", "").replace(".", "")
        return when (t) {
            "4K", "UHD", "2160P" -> "4K" to RANK_4K
            "FHD", "FULLHD", "1080P", "1080I" -> "FHD" to RANK_FHD
            "HEVC", "H265" -> "HEVC" to RANK_HEVC
            // H.264 names the codec only, so it ranks as a plain copy.
            "H264" -> "H264" to RANK_PLAIN
            "HD", "720P" -> "HD" to RANK_HD
            "SD", "576P", "480P" -> "SD" to RANK_SD
            else -> "BACKUP" to RANK_BACKUP
        }
    }

    /** Küçük harfe indirgeme — Türkçe harfler (İ/ı/I dahil) ASCII karşılığına indirgenir. */
    private fun foldChar(c: Char): Char = when (c) {
        'İ', 'I', 'ı' -> 'i'
        'Ş', 'ş' -> 's'
        'Ğ', 'ğ' -> 'g'
        'Ü', 'ü' -> 'u'
        'Ö', 'ö' -> 'o'
        'Ç', 'ç' -> 'c'
        else -> c.lowercaseChar()
    }

    /** Harfleri indirger, harf-rakam dışındaki ardışık karakterleri tek boşluğa çökertir ve
     *  baştaki/sondaki boşluğu kırpar. */
    fun foldKey(text: String): String {
        val sb = StringBuilder(text.length)
        // Starts true so leading separators are skipped. Example: `TRT-1 HD!` folds to `trt 1 hd`.
        var lastSpace = true
        for (ch in text) {
            // Turkish letters are folded first, so `İstanbul` and `ISTANBUL` both fold to
            // `istanbul`.
            val c = foldChar(ch)
            if (c.isLetterOrDigit()) {
                sb.append(c)
                lastSpace = false
            } else if (!lastSpace) {
                sb.append(' ')
                lastSpace = true
            }
        }
        return sb.toString().trim()
    }

    fun parse(name: String): Parsed {
        val toks = mutableListOf<Pair<String, Int>>()
        // 1) Ayraçlı blokları yalnız KALİTE içeriyorsa ayıkla — `Kanal [FHD]` kaliteyi verir,
        //    `Kanal [TR]` ise olduğu gibi kalır ve birleştirme anahtarına dahil olur.
        var s = bracketRegex.replace(name) { m ->
            val inner = m.value.substring(1, m.value.length - 1)
            val found = mutableListOf<Pair<String, Int>>()
            val rest = tokenRegex.replace(inner) { t ->
                found += canonical(t.value)
                " "
            }
            // The bracket is dropped only if it held a quality or backup token and nothing else
            // alphanumeric. `[HD TR]` stays in the name and in the key.
            if (found.isNotEmpty() && rest.none { it.isLetterOrDigit() }) {
                toks += found
                " "
            } else {
                m.value
            }
        }
        // 2) Kalan (ayraçsız) token'ları ayıkla.
        s = tokenRegex.replace(s) { m ->
            toks += canonical(m.value)
            " "
        }
        // Separators left by removed tokens are trimmed, so `Kanal - HD` gives the display
        // `Kanal`.
        val display = spaces.replace(s, " ").trim().trim('-', '|', ':', '/', '.', ',', '_', ' ').trim()

        val isBackup = toks.any { it.second == RANK_BACKUP }
        val quality = toks.filter { it.second != RANK_BACKUP }
        val labels = quality.map { it.first }.distinct()
        // No tokens gives RANK_PLAIN (30). A name with only a backup token gives RANK_BACKUP (10).
        val baseRank = quality.maxOfOrNull { it.second } ?: if (isBackup) RANK_BACKUP else RANK_PLAIN
        // A backup copy that also carries a quality ranks one below that quality, so `Kanal HD
        // Yedek` (39) sorts after `Kanal HD` (40) but still above a plain name (30).
        val rank = if (isBackup && quality.isNotEmpty()) baseRank - 1 else baseRank

        return Parsed(display, foldKey(display), labels, rank, isBackup)
    }

    /** İsmin birleştirme anahtarı. */
    fun normalizedKey(name: String): String = parse(name).key

    /** Tercihin üst sınırını aşmayan ilk sıralamanın indexi; yoksa son index. */
    fun pickIndex(ranks: List<Int>, preferred: Int): Int {
        // Ranks arrive sorted best first, so the first rank within the limit is the best allowed
        // one. For [60, 50, 40] with PREF_HD the result is index 2. With PREF_SD on [60, 50]
        // nothing fits, so the last index (1) is used. An empty list gives 0.
        val limit = when (preferred) { PREF_FHD -> RANK_FHD; PREF_HD -> RANK_HD; PREF_SD -> RANK_SD; else -> Int.MAX_VALUE }
        val i = ranks.indexOfFirst { it <= limit }
        return if (i >= 0) i else ranks.lastIndex.coerceAtLeast(0)
    }

    fun sourceOf(s: IptvStream, label: String): QualitySource =
        QualitySource(label, s.streamUrl, s.userAgent, s.referer, s.origin, s.headers)

    /** Birleşmiş öğede verilen etikete sahip kalite kaynağı; yoksa null. */
    fun sourceByLabel(item: Item, label: String?): QualitySource? =
        if (isMerged(item) && label != null) item.stream.qualities.firstOrNull { it.label == label } else null

    /** Öğe kalite kopyalarından birleşmiş mi? */
    fun isMerged(item: Item): Boolean = item.stream.qualities.isNotEmpty()

    /** Öğenin akışını verilen kalite kaynağının adresi ve başlıklarıyla değiştirir. */
    fun withSource(item: Item, src: QualitySource): Item =
        item.copy(stream = item.stream.copy(
            streamUrl = src.url, userAgent = src.userAgent, referer = src.referer,
            origin = src.origin, headers = src.headers,
        ))

    /** Şu an çalınan adrese karşılık gelen kalite etiketi. */
    fun currentLabel(item: Item): String? =
        item.stream.qualities.firstOrNull { it.url == item.stream.streamUrl }?.label

    /** Etiketli kaynaktan bir alt kalite; en alttakinde veya etiket bulunamazsa null. */
    fun lowerThan(item: Item, label: String?): QualitySource? {
        val q = item.stream.qualities
        val i = q.indexOfFirst { it.label == label }
        // This excludes both "not found" (-1) and the last entry, which has no lower quality.
        return if (i in 0 until q.lastIndex) q[i + 1] else null
    }

    /** Aynı liste + aynı anahtardaki canlı kanalları gruplar; en az bir üyesi kalite/yedek etiketi
     *  taşıyan ve en fazla bir farklı rehber kimliği olan gruplar kalır. */
    private fun groupsOf(items: List<Item>, parsed: List<Parsed?>): List<List<Int>> {
        val groups = LinkedHashMap<String, MutableList<Int>>()
        for (i in items.indices) {
            val key = parsed[i]?.key ?: continue
            // The NUL separator keeps playlist id and key apart; foldKey output can hold only
            // letters, digits and spaces. Keys shorter than 2 characters are never grouped.
            if (key.length >= 2) groups.getOrPut("${items[i].playlistId}\u0000$key") { mutableListOf() }.add(i)
        }
        return groups.values.filter { idx ->
            idx.size >= 2 &&
                idx.any { with(parsed[it]!!) { labels.isNotEmpty() || backup } } &&
                idx.mapNotNull { items[it].stream.epgChannelId?.takeIf { id -> id.isNotBlank() } }.distinct().size <= 1
        }
    }

    /**
     * Only live streams are parsed. Others stay null and never join a group.
     */
    private fun parseAll(items: List<Item>): List<Parsed?> =
        items.map { if (it.stream.type == IptvContentType.LIVE) parse(it.stream.name) else null }

    /** Her grup üyesinin anahtarından grubun tüm üye anahtarlarına harita. */
    fun groupKeyMap(items: List<Item>): Map<String, List<String>> {
        val map = HashMap<String, List<String>>()
        for (idx in groupsOf(items, parseAll(items))) {
            val keys = idx.map { items[it].key }
            // Every member key maps to the same shared list of all member keys.
            keys.forEach { map[it] = keys }
        }
        return map
    }

    /** Bir üyesi gizli olan grubun tüm üyelerini gizli kümesine ekler. */
    fun expandHidden(items: List<Item>, hidden: Set<String>): Set<String> {
        // An empty set comes back as the same instance, with no grouping work.
        if (hidden.isEmpty()) return hidden
        val out = HashSet(hidden)
        for (keys in groupKeyMap(items).values) if (keys.any { it in hidden }) out.addAll(keys)
        return out
    }

    // ============ EMIT ============

    /** Kalite kopyalarını grubun ilk öğesinin yerinde tek öğede toplar, diğer üyeleri düşürür.
     *  Öğe tercih edilen kalitenin akışıyla çalar; tüm kopyalar `qualities` olarak taşınır.
     *  Birleşecek grup yoksa liste olduğu gibi döner. */
    fun merge(items: List<Item>, preferred: Int, plainLabel: String = "Standart", backupLabel: String = "Yedek"): List<Item> {
        if (items.size < 2) return items
        val parsed = parseAll(items)

        val replace = HashMap<Int, Item>()
        val drop = HashSet<Int>()
        for (idx in groupsOf(items, parsed)) {
            // The groupsOf filter already limits this to at most one distinct id.
            val mergedEpgs = idx.mapNotNull { items[it].stream.epgChannelId?.takeIf { id -> id.isNotBlank() } }.distinct()
            // Görünür isim ve temel alanlar grubun ilk öğesinden alınır.
            val first = items[idx[0]]
            // A stable sort, so members of equal rank keep their list order.
            idx.sortedByDescending { parsed[it]!!.rank }.let { ordered ->
                val labels = ArrayList<String>(ordered.size)
                for (i in ordered) {
                    val p = parsed[i]!!
                    val base = when {
                        p.labels.isEmpty() && p.backup -> backupLabel
                        p.labels.isEmpty() -> plainLabel
                        else -> p.labels.joinToString(" ") + if (p.backup) " $backupLabel" else ""
                    }
                    var label = base
                    var suffix = 2
                    // Repeated labels get a counter: two `HD` copies become `HD` and `HD 2`.
                    while (label in labels) label = "$base $suffix".also { suffix++ }
                    labels += label
                }
                val ranks = ordered.map { parsed[it]!!.rank }
                val chosen = items[ordered[pickIndex(ranks, preferred)]].stream
                val qualities = ordered.mapIndexed { n, i -> sourceOf(items[i].stream, labels[n]) }
                val s = first.stream
                // The merged item takes the first member's slot. Its name, key and other fields
                // come from that member. Playback fields come from the chosen quality.
                replace[idx[0]] = first.copy(stream = s.copy(
                    name = parsed[idx[0]]!!.display.ifEmpty { s.name },
                    logoUrl = s.logoUrl?.takeIf { it.isNotEmpty() } ?: idx.firstNotNullOfOrNull { items[it].stream.logoUrl?.takeIf { logo -> logo.isNotEmpty() } },
                    streamUrl = chosen.streamUrl, userAgent = chosen.userAgent, referer = chosen.referer,
                    origin = chosen.origin, headers = chosen.headers,
                    epgChannelId = s.epgChannelId?.takeIf { it.isNotBlank() } ?: mergedEpgs.firstOrNull(),
                    drmScheme = chosen.drmScheme, drmLicense = chosen.drmLicense,
                    qualities = qualities,
                    memberKeys = idx.map { items[it].key },
                ))
                // Every other member is removed from the output.
                for (k in 1 until idx.size) drop += idx[k]
            }
        }
        // When nothing merged, the same list instance is returned.
        if (replace.isEmpty()) return items
        val out = ArrayList<Item>(items.size - drop.size)
        for (i in items.indices) if (i !in drop) out += replace[i] ?: items[i]
        return out
    }

    fun memberKeysOf(item: Item): List<String> =
        item.stream.memberKeys.ifEmpty { listOf(item.key) }

    /** Verilen anahtarı üye olarak içeren birleşmiş öğe; yoksa null. */
    fun groupOf(key: String, pool: Collection<Item>): Item? =
        pool.firstOrNull { it.stream.memberKeys.isNotEmpty() && key in it.stream.memberKeys }

    fun isFavorite(item: Item, favorites: Set<String>): Boolean =
        memberKeysOf(item).any { it in favorites }

    /** Ekle/kaldır; **ekle** yalnız öğenin kendi anahtarını yazar, **kaldır** grubun tüm
     *  üyelerini siler. İkinci değer eklenip eklenmediğidir. */
    fun toggleFavorite(item: Item, favorites: Set<String>): Pair<Set<String>, Boolean> {
        val members = memberKeysOf(item)
        // Removing drops every member key, because isFavorite matches any member. Adding writes
        // only this item's own key.
        return if (members.any { it in favorites }) favorites - members.toSet() to false
        else favorites + item.key to true
    }
}
