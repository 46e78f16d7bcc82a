package com.lorrilia.core

import java.io.File

/**
 * OS'a göre kullanıcı veri dizini. LORRILIA_DATA_DIR geçersiz kılabilir.
 */
object AppPaths {
    /**
     * Resolved once on first use; a non-blank LORRILIA_DATA_DIR wins over the per-OS location.
     */
    val dataDir: File by lazy {
        val dir = System.getenv("LORRILIA_DATA_DIR")?.takeIf { it.isNotBlank() }?.let { File(it) }
            ?: run {
                val os = System.getProperty("os.name").lowercase()
                when {
                    "win" in os -> File(System.getenv("APPDATA") ?: (System.getProperty("user.home") + "/AppData/Roaming"), "LORRILIA")
                    else -> {
                        val xdg = System.getenv("XDG_CONFIG_HOME")?.takeIf { it.isNotBlank() } ?: System.getProperty("user.home") + "/.config"
                        File(xdg, "lorrilia")
                    }
                }
            }
        // The directory is created on first access, and a false result from mkdirs is ignored.
        dir.apply { mkdirs() }
    }
}
