package com.lorrilia.core

/** A user-defined, named list of local-file paths. Every field has a default, so a no-arg
 * constructor exists for Gson. */
data class MediaList(val id: String = "", val name: String = "", val paths: MutableList<String> = mutableListOf())
