package com.lorrilia.core

/** مدخل تحديث: الإصدار ورابط الـAPK وبصمة SHA-256. */
data class UpdateEntry(
    val key: String,
    val versionName: String,
    val code: Int,
    val url: String,
    val sha256: String,
)
