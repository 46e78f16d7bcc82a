package com.lorrilia.core

/**
 * Live-player look: tint/transparency on the EPG + live-info backdrop and the overlay ink.
 * Persisted as a compact `key=value;...` string (see [serialize] / [parse]).
 *
 * Scale: transparency is an intensity 0..[MAX] (0 = no tint / full colour).
 */
data class PlayerLookConfig(
    val bg: Map<Char, Int> = emptyMap(),               // surface ('i','c','m') -> RGB 0x00RRGGBB
    val transparency: Map<Char, Int> = emptyMap(),     // surface -> 0..[MAX]
    val accent: Int? = null,                           // one accent for ink + chips
    /** Live-info text brightness mode 0..2; 0 = Auto (luminance picks the ink). */
    val text: Int = 0,
) {
    fun withBg(s: Char, rgb: Int?): PlayerLookConfig {
        // Masking to 24 bits drops any alpha byte, so "%06X" in serialize always writes exactly
        // six digits.
        val m = bg.toMutableMap(); if (rgb == null) m.remove(s) else m[s] = rgb and 0xFFFFFF
        return copy(bg = m)
    }

    fun withTransparency(s: Char, pct: Int?): PlayerLookConfig {
        val m = transparency.toMutableMap()
        // Out-of-range values are clamped here, while parse drops them instead.
        if (pct == null) m.remove(s) else m[s] = pct.coerceIn(0, MAX)
        return copy(transparency = m)
    }

    /** True only in Auto text mode ([text] == 0) when the surface tint reads LIGHT
     *  (relative luminance > 0.4), so the live-info text flips to black. With no tint
     *  or a non-Auto [text] it is false. */
    fun inkIsDark(surface: Char): Boolean {
        // Mid-grey 0x808080 has luminance about 0.22, so it keeps light ink; pure white scores
        // 1.0.
        return text == 0 && (bg[surface]?.let { luminance(it) > 0.4f } ?: false)
    }

    fun serialize(): String = buildList {
        for (s in SURFACES) {
            // Surfaces are written in SURFACES order, so equal configs serialize to the same
            // string.
            bg[s]?.let { add(s.toString() + "b=" + "%06X".format(it)) }
            transparency[s]?.let { add(s.toString() + "t=" + it) }
        }
        accent?.let { add("ac=" + "%06X".format(it)) }
        // Auto (0) is omitted because parse already defaults to it.
        if (text != 0) add("tx=$text")
    }.joinToString(";")

    companion object {
        const val MAX = 80
        val SURFACES = listOf('i', 'c', 'm')
        private val hex = Regex("^[0-9A-Fa-f]{6}$")

        /** WCAG relative luminance (0 black … 1 white) of one opaque sRGB colour. */
        fun luminance(rgb: Int): Float {
            // This linearizes one 0..255 sRGB channel. 0 gives 0, 255 gives 1.
            fun ch(v: Int): Float { val c = v / 255f; return if (c <= 0.03928f) c / 12.92f else Math.pow(((c + 0.055f) / 1.055f).toDouble(), 2.4).toFloat() }
            return 0.2126f * ch((rgb shr 16) and 0xFF) + 0.7152f * ch((rgb shr 8) and 0xFF) + 0.0722f * ch(rgb and 0xFF)
        }

        fun parse(raw: String?): PlayerLookConfig {
            var cfg = PlayerLookConfig()
            if (raw.isNullOrBlank()) return cfg
            for (part in raw.split(';')) {
                // Entries without exactly one '=' are skipped, so stray or garbled parts never
                // abort parsing.
                val kv = part.split('='); if (kv.size != 2) continue
                val k = kv[0]; val v = kv[1]
                when {
                    // The regex allows only six hex digits, so toInt(16) stays within 0..0xFFFFFF.
                    k.length == 2 && k[1] == 'b' && k[0] in SURFACES && hex.matches(v) -> cfg = cfg.withBg(k[0], v.toInt(16))
                    // Unparseable or out-of-range values are ignored rather than clamped, so the
                    // surface keeps no transparency.
                    k.length == 2 && k[1] == 't' && k[0] in SURFACES -> v.toIntOrNull()?.takeIf { it in 0..MAX }?.let { cfg = cfg.withTransparency(k[0], it) }
                    k == "ac" && hex.matches(v) -> cfg = cfg.copy(accent = v.toInt(16))
                    // Modes outside 0..2 are ignored, leaving Auto.
                    k == "tx" -> v.toIntOrNull()?.takeIf { it in 0..2 }?.let { cfg = cfg.copy(text = it) }
                }
            }
            return cfg
        }
    }
}
