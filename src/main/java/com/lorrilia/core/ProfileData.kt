package com.lorrilia.core

/** A profile's data. */
data class ProfileData(
    val favorites: List<String> = mutableListOf(),
    val favoriteLists: List<FavoriteList> = mutableListOf(),
    val watchLater: List<String> = mutableListOf(),
    val recentSearches: List<String> = mutableListOf(),
    val myMusic: List<String> = mutableListOf(),
    val history: List<HistoryEntry> = mutableListOf(),
    val resume: Map<String, ResumeEntry> = mutableMapOf(),
)
