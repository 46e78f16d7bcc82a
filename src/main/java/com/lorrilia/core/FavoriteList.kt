package com.lorrilia.core

/**
 * Benutzerdefinierte Favoritenliste. [keys] enthält Inhaltsschlüssel.
 */
data class FavoriteList(
    val id: String = "",
    val name: String = "",
    val keys: MutableList<String> = mutableListOf()
)
