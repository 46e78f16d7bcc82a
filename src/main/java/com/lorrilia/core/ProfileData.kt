package com.lorrilia.core

/** A profile's data. */
data class ProfileData(
    val favorites: MutableList<String> = mutableListOf(),
    val favoriteLists: List<FavoriteList> = mutableListOf(),
    val watchLater: List<String> = mutableListOf(),
    val recentSearches: List<String> = mutableListOf(),
    val myMusic: List<String> = mutableListOf(),
    val history: MutableList<HistoryEntry> = mutableListOf(),
    val resume: MutableMap<String, ResumeEntry> = mutableMapOf(),
)
