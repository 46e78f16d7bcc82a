/*
 * Walks the given folders for audio and video files, picking them by lowercase extension, and
 * converts curated lists to and from M3U text. Scanning fills a flat list of MediaFile records,
 * while export and import are separate string transforms with no shared state.
 */
package com.lorrilia.core

import java.io.File

/** Phone media library + playlist import/export M3U. */
object MediaScan {
    val videoExt = setOf("mp4","mkv","avi","mov","wmv","flv","webm","ts","m4v","mpg","mpeg","3gp")
    val audioExt = setOf("mp3","flac","aac","m4a","ogg","opus","wav","wma")

    fun scan(folders: List<String>, hidden: List<String> = emptyList(), maxFiles: Int = 20000): List<MediaFile> {
        val out = ArrayList<MediaFile>()
        for (f in folders) {
            // onEnter skips any directory whose absolute path equals a hidden entry, ignoring
            // case, along with everything below it; maxDepth(8) limits how deep the walk goes.
            val walk = File(f).walkTopDown().maxDepth(8).onEnter { d -> hidden.none { d.absolutePath.equals(it, true) } }
            for (e in walk) {
                // Reaching maxFiles uses continue, not break, so the walk keeps running but adds
                // nothing more; with maxFiles 0 the result is empty.
                if (out.size >= maxFiles || !e.isFile) continue
                val ext = e.extension.lowercase()
                if (ext !in videoExt && ext !in audioExt) continue
                out += MediaFile(e.absolutePath, e.nameWithoutExtension, e.length(), e.lastModified(), ext in videoExt, e.parent ?: "")
            }
        }
        return out
    }

    /** EXTM3U export of a curated list (portable playlists). */
    fun exportM3u(list: MediaList): String =
        "#EXTM3U\n" + list.paths.joinToString("\n") { p -> "#EXTINF:-1,${File(p).nameWithoutExtension}\n$p" } + "\n"

    /** Parse an M3U/M3U8 file into paths (local or stream URLs). */
    fun importM3u(text: String): List<String> =
        text.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
}
