/*
 * Bundles the app's settings into one value, with a default for each field.
 */
package com.lorrilia.core

/**
 * The fields are read-only vals, so updates go through copy().
 */
data class Settings(
    val epgShiftHours: Int = 0,
    val resumeLastChannel: Boolean = true,
    val lastChannelKey: String? = null,
    val activeProfileId: String = "default",
    val mergeLists: Boolean = false,
    val activePlaylistId: String? = null,
    val preferHls: Boolean = false,
    val language: String = "tr",
    val askExit: Boolean = true    // çıkarken onay sor / doğrudan kapat
)
