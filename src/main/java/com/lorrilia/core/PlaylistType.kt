/*
 * Lists the four kinds of playlist source as a fixed enum.
 */
package com.lorrilia.core

enum class PlaylistType { M3U, XTREAM, MAC, JSON }
