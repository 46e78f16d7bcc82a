package com.lorrilia.core

/** A media file discovered on a storage volume. */
data class MediaFile(
    val path: String,
    val name: String,
    val size: Long,
    val modified: Long,
    val video: Boolean,
    val folder: String,
)
