/*
 * Named group of string keys; every field defaults so it can be built empty.
 */
package com.lorrilia.core

data class VirtualCategory(val id: String = "", val name: String = "", val keys: MutableList<String> = mutableListOf())
