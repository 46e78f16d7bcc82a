/*
 * Resolves a message key to text, else the key, filling {n} placeholders.
 */
package com.lorrilia.core

object AppText {
    fun get(key: String, vararg args: Any?): String {
        var s = Messages.map[key] ?: key
        args.forEachIndexed { i, a -> s = s.replace("{$i}", a.toString()) }
        return s
    }
}
