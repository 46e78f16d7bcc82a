package com.lorrilia.core

import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * Pretty printing makes the saved JSON readable.
 */
val GSON: Gson = GsonBuilder().setPrettyPrinting().create()
