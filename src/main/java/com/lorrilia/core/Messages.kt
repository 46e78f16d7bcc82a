/*
 * Holds a fixed, read-only table from message ids to Turkish user-facing texts: connection and
 * portal errors, loading-step notices and item-kind labels. The object does no argument
 * substitution itself, so a reader gets each template with its `{0}` and `{1}` slots still in
 * place.
 */
package com.lorrilia.core

/**
 * Message catalog keyed by message id; `{n}` marks argument slots.
 */
object Messages {
    /**
     * mapOf builds a read-only map, so map[id] returns null for an unknown id; if a key were
     * listed twice, the later value would silently replace the earlier one. Slots are numbered by
     * argument position: "m3u_stream_n" with argument 3 becomes "Yayın 3", and
     * "r17_stb_step_error" joins its two arguments with a single space.
     */
    val map: Map<String, String> =
        mapOf(
        "err_auth_failed" to "Hesap doğrulanamadı: kullanıcı adı veya şifre hatalı ya da hesabınızın süresi dolmuş.",
        "err_auth_failed_http" to "Hesap doğrulanamadı: kullanıcı adı veya şifre hatalı ya da hesabınızın süresi dolmuş (HTTP {0})",
        "err_bad_server" to "Geçersiz sunucu adresi",
        "err_bad_server_url" to "Geçersiz sunucu adresi: {0}",
        "err_empty_response" to "Yanıt içeriği boş",
        "err_m3u_404" to "M3U adresi bulunamadı (HTTP 404).",
        "err_m3u_denied" to "M3U erişimi reddedildi (HTTP {0}). Kullanıcı bilgilerinizi veya hesap sürenizi kontrol edin.",
        "err_m3u_failed" to "M3U adresi yüklenemedi (HTTP {0})",
        "err_no_mac" to "MAC adresi belirtilmemiş. Lütfen geçerli bir MAC adresi girin (00:1A:79:XX:XX:XX).",
        "err_stb_no_categories" to "Portal kategori listesi döndürmedi.",
        "err_stb_no_link" to "Portal oynatma bağlantısı oluşturamadı.",
        "err_stb_no_live" to "Portal canlı kanal listesi döndürmedi.",
        "err_stb_no_page" to "Portal içerik sayfası döndürmedi.",
        "err_stb_no_reply" to "geçerli yanıt yok",
        "err_stb_no_token" to "Portal token vermedi",
        "err_stb_rejected" to "Portal bu MAC adresini reddetti.",
        "err_xtream_no_api" to "Sunucu Xtream API yanıtı vermedi. Adresi ve portu kontrol edin.",
        "err_xtream_no_list" to "Xtream sunucusu geçerli bir liste döndürmedi.",
        "err_xtream_no_user" to "Sunucu kullanıcı bilgisi döndürmedi.",
        "err_xtream_server" to "Xtream sunucu hatası (HTTP {0})",
        "m3u_not_valid" to "Geçerli bir M3U listesi bulunamadı. Adres bir web sayfası veya boş bir yanıt döndürüyor olabilir.",
        "m3u_stream_n" to "Yayın {0}",
        "r17_stb_address" to "Geçerli bir HTTP veya HTTPS portal adresi girin.",
        "r17_stb_handshake" to "Portal bağlantısı kuruluyor…",
        "r17_stb_invalid_profile" to "Portal geçerli bir profil döndürmedi.",
        "r17_stb_library" to "Filmler ve diziler yükleniyor…",
        "r17_stb_live" to "Canlı kanallar yükleniyor…",
        "r17_stb_profile" to "Portal profili doğrulanıyor…",
        "r17_stb_step_error" to "{0} {1}",
        "r7a_json_limit_exceeded" to "JSON listesi boyut, öğe sayısı veya iç içe grup sınırını aşıyor.",
        "r7a_json_not_valid" to "Geçerli bir JSON liste değil",
        "stb_category_n" to "Kategori {0}",
        "stb_channel_n" to "Kanal {0}",
        "stb_live_tv_up" to "CANLI TV",
        "vm_err_cleartext" to "HTTP (güvensiz) bağlantı engellendi. Lütfen sunucu adresini kontrol edin.",
        "vm_err_connect" to "Sunucuya bağlanılamadı. Sunucu kapalı veya adres hatalı olabilir.",
        "vm_err_ssl" to "Güvenli bağlantı (SSL) kurulamadı. Adresi http:// ile deneyin.",
        "vm_err_timeout" to "Sunucu yanıt vermedi (Zaman aşımı). Lütfen bağlantınızı ve sunucu adresini kontrol edin.",
        "x_channel" to "Kanal",
        "x_movie" to "Film",
        "x_other" to "Diğer",
        "x_series" to "Dizi",
        "xt_live_stream" to "Canlı Yayın",
    )
}
