/*
 * Holds one category entry; every field is nullable and may be absent.
 */
package com.lorrilia.core

data class XtreamCategoryResponse(
    val category_id: String? = null,
    val category_name: String? = null,
    val parent_id: Int? = 0,
)
