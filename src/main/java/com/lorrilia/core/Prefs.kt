package com.lorrilia.core

import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * Pretty printing makes the saved JSON readable.
 */
val GSON: Gson = GsonBuilder().setPrettyPrinting().create()

/** Uygulama ayarları. */
data class Prefs(
    // Gezinme & Ana Ekran
    val navPlacement: String = "LEFT_RAIL",
    val navHidden: List<String> = listOf("GUIDE", "HISTORY", "RADIO", "MULTI", "LINK", "WEB"),
    val navOrder: List<String> = listOf("SEARCH", "HOME", "SHOWCASE", "LIVE", "CATALOG", "MEDIA", "MYLIST", "SETTINGS"),
    val startScreen: String = "HOME",
    val autoPlay: String = "ON_FOCUS",
    val previewPlace: String = "RIGHT",
    val channelView: String = "LIST",
    // Görünüm
    val bgStyle: String = "FLAT",
    val cardSize: Int = 1,
    val posterShape: String = "PORTRAIT",
    val layoutPreset: String = "akis", // TV ekran-düzeni seçimi
    val layoutPresetPhone: String = "alt-cubuk", // Telefon/tablet ekran-düzeni seçimi
    /** Kaydedilmiş özel ekran-düzenleri — TV + telefon. */
    val customLayouts: List<String> = emptyList(),
    val showcaseAuto: Boolean = true,
    val showcaseSeconds: Int = 8,
    val clock24h: Boolean = true,
    // Kanal & İnce Ayar (TV)
    val switchEffect: String = "FREEZE",
    val infoBannerSec: Int = 4,
    val livePreview: Boolean = true,
    val previewVolume: Int = 0,
    val autoPreviewDelayMs: Int = 600,
    // Kanal & İnce Ayar
    val autoReconnect: Boolean = true,
    val startLastChannel: Boolean = true,
    val autoStartOnOpen: Boolean = false, // açılışta son oynatılan başlasın
    val saveHistory: Boolean = true, // oynatma geçmişi tutulsun mu
    // Gizlilik
    val multiViewEnabled: Boolean = true,
    // Medya (Zaman & Akış)
    val buffer: String = "NORMAL",
    val skipStepSec: Int = 10,
    val defaultSpeed: Float = 1.0f,
    val speedMemory: String = "OFF",
    val externalPlayer: Boolean = false,
    val externalAsk: Boolean = false,
    val backgroundAudio: Boolean = false,
    val audioLang: String = "", // "" = otomatik
    // Altyazı (görünüm genel varsayılanları)
    val subLang: String = "",
    val subSize: Int = 2,
    val subColor: String = "WHITE",
    val subEdge: String = "OUTLINE",
    val subBg: String = "SEMI",
    val subPos: Int = 1,
    // Ses & Video
    val volumeBoost: Int = 100, // yüzde
    val nightMode: Boolean = false,
    val eqPreset: String = "NORMAL",
    val aspect: String = "FIT",
    val brightness: Float = 1.0f,
    val contrast: Float = 1.0f,
    val saturation: Float = 1.0f,
    // Akış & Dizi
    val loopMode: String = "OFF",
    val nextEpisodeCountdown: Boolean = true,
    val autoNextEpisode: Boolean = true,
    val skipSilence: Boolean = false,
    val hardwareDecode: Boolean = true, // donanım kod çözme
    val decoder: String = "AUTO", // Oynatıcı: kod çözücü
    val passthrough: Boolean = false, // Oynatıcı: ham ses geçişi (dekodlamadan)
    val audioDevice: String = "", // Oynatıcı: ses çıkışı
    val tvUi: Boolean = false, // TV için arayüz
    val stats: Boolean = false, // Oynatıcıda akış istatistikleri
    // Görünüm
    val themeId: String = "default",
    val customBg: String = "#101216",
    val customSurface: String = "#181B21",
    val customText: String = "#ECEEF2",
    val accentId: String = "blue",
    val accentCustom: String = "#4C8DFF", // serbest vurgu rengi
    val fontScale: Float = 1.0f,
    val richVisuals: Boolean = true, // zengin görseller
    // Ağ
    val doh: String = "OFF",
    val timeoutSec: Int = 20,
    val relaxedTls: Boolean = false,
    // İçerik (kendi TMDB anahtarı)
    val tmdbKey: String = "",
    val refreshHours: Int = 0,
    val lastRefreshMs: Long = 0,
    val radarKeywords: String = "",
    // Dayanıklılık
    val healthDead: List<String> = emptyList(),
    // Kayıt & İndirme
    val recordDir: String = "",
    val downloadDir: String = "",
    // Klasörler
    val mediaFolders: List<String> = emptyList(),
    val musicFolders: List<String> = emptyList(),
    val hiddenFolders: List<String> = emptyList(),
    // Ebeveyn
    val parentalPin: String = "",
    // Tuş Eşlemeleri
    val keyMap: List<RemoteBinding> = emptyList(),
    val lastNetUrl: String = "",
    val zapAll: Boolean = false,
    val infoTop: Boolean = false,
    val hideSeconds: Int = 5,
    val downKey: String = "DEFAULT",
    val timeshiftMin: Int = 0,
    val autoRecover: Boolean = true,
    val deadSkip: Boolean = false,
    val playerOverlay: Int = 0, // oynatıcı efekti (0 = yok)
    val playerPanelColor: Int = 0, // oynatıcı paneli renk kimliği
    val previewSound: Boolean = false,
    // Görünüm
    val fontFamily: String = "INTER",
    val textColor: String = "AUTO",
    val secBright: Int = 1,
    val cardAlpha: Int = 0, // kartların saydamlığı
    val bgTone: String = "DEFAULT", // ekran arka-plan tonu
    // Görünüm – ince
    val iconSize: Int = 1,      // simge+odak ölçeği
    val spacing: Int = 1,       // kart+ızgara aralığı
    val corner: Int = 1,        // köşe yarıçapı
    val density: Int = 1,       // satır yüksekliği
    val miniEpg: Boolean = true,
    val showNumbers: Boolean = true,
    val showLogos: Boolean = true,
    val railOrder: List<String> = emptyList(),
    val railHidden: List<String> = emptyList(),
    val dashTiles: List<String> = emptyList(),
    val dashHidden: List<String> = emptyList(),
    val reminderAutoTune: Boolean = true,
    val autoSettingsMenu: Boolean = false,
    val adBlock: Boolean = true,
    val epgRefreshHours: Int = 0,      // rehberi kaç saatte bir yenile
    val lastEpgRefreshMs: Long = 0,
    val playerLook: String = "",
    // Oynatıcı paneli formu: yerleşim + konum + boyut + metin
    val panelForm: String = "PANEL",
    val panelDesign: String = "LIST",
    val panelEdge: String = "BOTTOM",
    val panelPos: Int = 0,
    val panelWidth: Int = 1,
    val panelRowH: Int = 1, // liste satır yüksekliği
    val panelText: Int = 1,
    val panelCorner: Int = 2, // köşe yuvarlaklığı
    val panelSide: Boolean = false,
    // Ekolayzer
    val eqBands: List<Int> = emptyList(),
    // Oynatıcı kalite seçimi
    val mergeQuality: Boolean = false,
    val qualityPref: Int = 0, // çözünürlük üst sınırı
    val liveCatchUp: Boolean = false,
)
