package com.lorrilia.core

/** Oynatma listesi, içerik türü ve akış kimliğinden oluşan içerik anahtarı. */
fun streamKey(playlistId: String, stream: IptvStream): String =
    "$playlistId|${stream.type.name}|${stream.streamId}"
