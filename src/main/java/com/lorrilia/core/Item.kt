package com.lorrilia.core

/** Bir katalogdaki tek bir yayın. */
data class Item(
    val playlistId: String,
    val stream: IptvStream,
    /** Kategori etiketi; birleşik kataloglarda kaynak etiketiyle birlikte oluşturulur. */
    val category: String,
) {
    /** Liste kimliği ve yayından [streamKey] ile üretilen anahtar. */
    val key: String get() = streamKey(playlistId, stream)
}
