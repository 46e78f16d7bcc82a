/*
 * Holds the built-in theme and accent palettes and turns a Prefs object into the effective
 * ThemeSpec. resolve either picks a preset or builds a custom theme from hex strings through
 * parseHex. It derives extra surface shades with mix and keeps custom text legible with autoFix,
 * which uses the WCAG luminance and contrast helpers. The accent is then overridden, and onAccent
 * is recomputed to match it.
 */
package com.lorrilia.core

object Themes {
    // high = raised renginin metne doğru %6 karıştırılmış hali.
    private fun preset(
        id: String, tr: String, en: String,
        bg: Long, surf: Long, raised: Long, text: Long, accent: Long, onA: Long, light: Boolean,
    ) = ThemeSpec(id, tr, en, bg, surf, raised, mix(raised, text, 0.06), text, accent, onA, light)

    /**
     * The first entry sets its high shade directly instead of deriving it through preset, and
     * resolve falls back to it for an unknown themeId.
     */
    val presets: List<ThemeSpec> = listOf(
        ThemeSpec("default","Gece Grisi","Night Grey", 0xFF0B0D11,0xFF12151B,0xFF191D24,0xFF222731,0xFFECEEF2,0xFF4C8DFF,0xFF081120,false),
        preset("amoled","AMOLED Siyah","AMOLED Black", 0xFF000000,0xFF0B0B0D,0xFF141418,0xFFF2F4F7,0xFF3B82F6,0xFFFFFFFF,false),
        preset("ocean","Okyanus Laciverti","Ocean Navy", 0xFF09111E,0xFF101C2E,0xFF182840,0xFFEAF0F8,0xFF38BDF8,0xFF051924,false),
        preset("indigo","Koyu İndigo","Dark Indigo", 0xFF0F1229,0xFF171B3A,0xFF21274F,0xFFEEF0FA,0xFFF5C451,0xFF141005,false),
        preset("charcoal","Sinema Kömürü","Cinema Charcoal", 0xFF141213,0xFF1D1A1C,0xFF272326,0xFFF2ECEE,0xFFE5484D,0xFFFFFFFF,false),
        preset("forest","Orman Yeşili","Forest Green", 0xFF0A1410,0xFF11201A,0xFF192E25,0xFFE8F2EC,0xFF2FAE74,0xFF051A10,false),
        preset("violet","Gece Moru","Night Violet", 0xFF110D1B,0xFF1A1429,0xFF251D38,0xFFEFEBF7,0xFF9B87F5,0xFF120B24,false),
        preset("espresso","Sıcak Espresso","Warm Espresso", 0xFF14100E,0xFF1E1815,0xFF29211D,0xFFF2ECE6,0xFFE09145,0xFF1A1006,false),
        preset("slate","Arduvaz","Slate", 0xFF161B22,0xFF202731,0xFF2A3340,0xFFEDF2F7,0xFF22B8CF,0xFF041B1F,false),
        preset("contrast","Yüksek Kontrast","High Contrast", 0xFF000000,0xFF141414,0xFF242424,0xFFFFFFFF,0xFFFFD43B,0xFF000000,false),
        // Açık temalar
        preset("daylight","Gün Işığı","Daylight", 0xFFF5F6F8,0xFFFFFFFF,0xFFE9ECF1,0xFF14171F,0xFF1D5FD6,0xFFFFFFFF,true),
        preset("paper","Sıcak Kağıt","Warm Paper", 0xFFF4EFE6,0xFFFBF8F2,0xFFEAE2D4,0xFF1E1A16,0xFF9A5518,0xFFFFFFFF,true),
    )

    // Aksan paleti: kimlik, (tr, en) adları ve renk.
    val accents: List<Triple<String, Pair<String, String>, Long>> = listOf(
        Triple("blue",   "Mavi" to "Blue",     0xFF4C8DFF),
        Triple("red",    "Kırmızı" to "Red",   0xFFE5484D),
        Triple("green",  "Yeşil" to "Green",   0xFF3DB27A),
        Triple("purple", "Mor" to "Purple",    0xFF9B87F5),
        Triple("orange", "Turuncu" to "Orange",0xFFF08A3C),
        Triple("teal",   "Turkuaz" to "Teal",  0xFF22B8CF),
        Triple("amber",  "Amber" to "Amber",   0xFFE8B04B),
    )

    /** WCAG AA gövde metni için en düşük kontrast oranı (4.5:1). */
    const val READABLE = 4.5

    /**
     * Accepts exactly six hex digits after trimming and an optional leading # and forces full
     * alpha: "#4c8dff" gives 0xFF4C8DFF, while three- or eight-digit forms give null.
     */
    fun parseHex(s: String): Long? {
        val t = s.trim().removePrefix("#")
        if (t.length != 6) return null
        return t.toLongOrNull(16)?.or(0xFF000000)
    }
    /**
     * Masks off alpha, so hex(0xFF4C8DFF) is "#4C8DFF", which parseHex reads back to the same
     * value.
     */
    fun hex(c: Long): String = "#%06X".format(c and 0xFFFFFF)

    /**
     * Interpolates one 8-bit channel at bit offset s and truncates the result: mixing 0x19 toward
     * 0xEC at t = 0.06 gives 25*0.94 + 236*0.06 = 37.66, which becomes 37.
     */
    private fun mixChannel(a: Long, t: Double, b: Long, s: Int): Long =
        (((a shr s) and 0xFF) * (1 - t) + ((b shr s) and 0xFF) * t).toLong().coerceIn(0, 255)

    /** A renginin B üzerine (0..1) karıştırılmış hali (ARGB). */
    private fun mix(a: Long, b: Long, t: Double): Long =
        0xFF000000 or
            (mixChannel(a, t, b, 16) shl 16) or
            (mixChannel(a, t, b, 8) shl 8) or
            mixChannel(a, t, b, 0)

    /**
     * Converts an 8-bit sRGB channel to linear light with the WCAG piecewise curve before
     * luminance weights it.
     */
    private fun lin(v: Int): Double {
        val c = v / 255.0
        return if (c <= 0.03928) c / 12.92 else Math.pow((c + 0.055) / 1.055, 2.4)
    }

    /** WCAG relatif parlaklık (0 siyah … 1 beyaz). */
    fun luminance(c: Long): Double =
        0.2126 * lin(((c shr 16) and 0xFF).toInt()) +
        0.7152 * lin(((c shr 8) and 0xFF).toInt()) +
        0.0722 * lin((c and 0xFF).toInt())

    /** WCAG oran (1..21). */
    fun contrast(a: Long, b: Long): Double {
        // The result is the same whichever order the colours are passed in; white against black
        // gives 1.05 / 0.05 = 21.
        val l1 = luminance(a); val l2 = luminance(b)
        return (maxOf(l1, l2) + 0.05) / (minOf(l1, l2) + 0.05)
    }

    fun readable(fg: Long, bg: Long): Boolean = contrast(fg, bg) >= READABLE

    /** Metin zeminde okunabilir değilse, zemine göre daha çok kontrast veren
     *  beyaza ya da siyaha doğru en çok 40 adımda kaydırır; yine olmazsa
     *  doğrudan beyaz/siyah döner. */
    fun autoFix(fg: Long, bg: Long): Long {
        if (readable(fg, bg)) return fg
        // Moves toward whichever extreme contrasts more with the background, so a dark background
        // pushes the text toward white.
        val towardWhite = contrast(0xFFFFFFFF, bg) >= contrast(0xFF000000, bg)
        var c = fg
        repeat(40) {
            fun ch(s: Int): Long {
                val v = ((c shr s) and 0xFF).toInt()
                // Each step closes one eighth of the remaining distance plus 2: toward white, 100
                // becomes 121; toward black, 100 becomes 86.
                return (if (towardWhite) v + (255 - v) / 8 + 2 else v - v / 8 - 2).coerceIn(0, 255).toLong()
            }
            c = 0xFF000000 or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
            if (readable(c, bg)) return c
        }
        return if (towardWhite) 0xFFFFFFFF else 0xFF000000
    }

    /** Etkin tema çözümü: preset/özel + aksan + otomatik kontrast düzeltme. */
    fun resolve(p: Prefs): ThemeSpec {
        val base: ThemeSpec = if (p.themeId != "custom") {
            (presets.firstOrNull { it.id == p.themeId } ?: presets[0])
        } else {
            // Each unparseable custom colour falls back to its own fixed default, independently of
            // the other two.
            val bg = parseHex(p.customBg) ?: 0xFF101216
            val sf = parseHex(p.customSurface) ?: 0xFF181B21
            val tx = parseHex(p.customText) ?: 0xFFECEEF2
            // raised and high are derived from surface by mixing 4% and 10% toward the text, and
            // light is set when background luminance exceeds 0.5.
            ThemeSpec("custom", "Özel tema", "Custom",
                bg, sf, mix(sf, tx, 0.04), mix(sf, tx, 0.10),
                autoFix(tx, bg), 0xFF4C8DFF, 0xFF081120,
                light = luminance(bg) > 0.5)
        }
        // "blue" seçiliyken temanın kendi aksanı kullanılır.
        val acc: Long = if (p.accentId != "custom") {
            // "blue" is excluded here, so both it and any unknown id fall through to the theme's
            // own accent.
            accents.firstOrNull { it.first == p.accentId && p.accentId != "blue" }
                ?.third ?: base.accent
        } else {
            parseHex(p.accentCustom) ?: base.accent
        }
        // The theme's onAccent is kept only when the accent is unchanged; otherwise dark text goes
        // on accents with luminance above 0.35 and white goes on the rest.
        val onA = if (acc == base.accent) base.onAccent
                  else if (luminance(acc) > 0.35) 0xFF081120 else 0xFFFFFFFF
        return base.copy(accent = acc, onAccent = onA)
    }
}
