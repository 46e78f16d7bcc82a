package com.lorrilia.core

// سلّم الإصلاح. النتيجة = الخطوة التالية (مرحلة، هل يُعاد تهيئة البرمجي، رابط) أو null = انتهى.
object Recover {
    data class Step(val stage: Int, val software: Boolean, val url: String)

    /**
     * Stage counts steps already taken; a hardware failure at stage 0 first switches to software,
     * then tries the alternate URL.
     */
    fun next(stage: Int, hardware: Boolean, url: String): Step? {
        // مرحلة 1: أول خطأ على الأجهزة => إعادة التهيئة على البرمجي
        if (stage < 1 && hardware) return Step(1, true, url)
        // مرحلة 2: إن وُجد رابط بديل في النمط (‎.m3u8↔.ts لقنوات /live/)
        if (stage < 2) alternate(url)?.let { return Step(2, software = stage >= 1 || !hardware, it) }
        return null // لا خطوة أخرى
    }

    fun alternate(url: String): String? {
        // The query is kept as is: "x/live/1.ts?t=5" becomes "x/live/1.m3u8?t=5".
        val q = url.indexOf('?').let { if (it < 0) url.length else it }
        val path = url.substring(0, q); val rest = url.substring(q)
        return when {
            path.endsWith(".m3u8", true) && path.contains("/live/") -> path.dropLast(5) + ".ts" + rest
            path.endsWith(".ts", true) && path.contains("/live/") -> path.dropLast(3) + ".m3u8" + rest
            else -> null
        }
    }
}
