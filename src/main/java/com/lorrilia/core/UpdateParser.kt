package com.lorrilia.core

object UpdateParser {
    /** 64 onaltılık haneden oluşan SHA-256 bildirimi. */
    fun isSha256(s: String): Boolean = s.length == 64 && s.all { it in '0'..'9' || it.lowercaseChar() in 'a'..'f' }
}
