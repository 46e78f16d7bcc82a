/*
 * Keeps app data as pretty-printed JSON files in one directory: device-wide named values,
 * playlists, settings, profiles and one data file per profile. All JSON reads and writes take the
 * same lock. Writes go to a ".tmp" file first, which is then moved over the target. Playlist and
 * proxy passwords are sealed with SecretBox before writing and opened after reading. Profile and
 * settings edits load, change and write back while holding the lock, so those steps are not
 * interleaved with other Store calls.
 */
package com.lorrilia.core

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.io.File
import java.lang.reflect.Type
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

class Store(private val dir: File = AppPaths.dataDir) {
    private val gson = GsonBuilder().setPrettyPrinting().create()
    private val lock = Any()

    init { dir.mkdirs() }

    private fun <T> read(name: String, type: Type, default: () -> T): T = synchronized(lock) {
        val f = File(dir, name)
        // A missing file, unreadable JSON or a JSON null all give the default, so a damaged file
        // is treated as empty until the next save overwrites it.
        if (!f.exists()) return default()
        try { gson.fromJson<T>(f.readText(Charsets.UTF_8), type) ?: default() }
        catch (e: Exception) { System.err.println("Store: $name okunamadi: ${e.message}"); default() }
    }

    private fun write(name: String, value: Any) = synchronized(lock) {
        // The JSON is built before any file is touched, and it goes to the temp file, so a failure
        // in either step leaves the target file unchanged.
        val tmp = File(dir, "$name.tmp")
        tmp.writeText(gson.toJson(value), Charsets.UTF_8)
        val f = File(dir, name)
        try { Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING) }
        catch (e: Throwable) { // tasima basarisizsa duz kopya
            f.writeText(tmp.readText(Charsets.UTF_8), Charsets.UTF_8); tmp.delete()
        }
    }

    // --- Profil-disi (cihaz geneli) veriler ---
    fun <T> load(name: String, type: Type, default: () -> T): T = read(name, type, default)
    fun save(name: String, value: Any) = write(name, value)
    val directory: File get() = dir

    // --- Playlistler (sifre sifrelenmis halde diskte) ---
    fun playlists(): List<IptvPlaylist> {
        val list: List<IptvPlaylist> = read("playlists.json", object : TypeToken<List<IptvPlaylist>>() {}.type) { emptyList() }
        // Stored secrets are opened here and sealed again in savePlaylists, so callers only ever
        // handle plain values.
        return list.map { it.copy(password = it.password?.let(SecretBox::open), proxy = it.proxy?.let { x -> x.copy(pass = x.pass?.let(SecretBox::open)) }) }
    }
    fun savePlaylists(list: List<IptvPlaylist>) = write("playlists.json",
        list.map { it.copy(password = it.password?.let(SecretBox::seal), proxy = it.proxy?.let { x -> x.copy(pass = x.pass?.let(SecretBox::seal)) }) })
    /**
     * Any playlist with the same id is dropped and the new one is appended at the end: [a, b, c]
     * plus b' gives [a, c, b'].
     */
    fun addPlaylist(p: IptvPlaylist) { savePlaylists(playlists().filter { it.id != p.id } + p) }
    fun removePlaylist(id: String) { savePlaylists(playlists().filter { it.id != id }) }

    // --- Ayarlar ---
    fun settings(): Settings = read("settings.json", Settings::class.java) { Settings() }
    fun saveSettings(s: Settings) = write("settings.json", s)
    /**
     * The lock is held across reading, f and saving; the nested synchronized calls work because
     * JVM monitors are reentrant.
     */
    fun updateSettings(f: (Settings) -> Settings): Settings = synchronized(lock) { f(settings()).also(::saveSettings) }

    // --- Profiller (coklu kullanici) ---
    fun profiles(): List<UserProfile> {
        val list: List<UserProfile> =
            read("profiles.json", object : TypeToken<List<UserProfile>>() {}.type) { emptyList() }
        // An empty or missing file creates and stores a "default" profile, so this never returns
        // an empty list.
        if (list.isEmpty()) { // ilk acilis: "default" profil olustur
            val def = listOf(UserProfile(id = "default", name = "Ben"))
            write("profiles.json", def); return def
        }
        return list
    }
    fun addProfile(name: String, isChild: Boolean = false): UserProfile {
        // The id is the first 8 characters of a random UUID, and a blank name becomes "Profil".
        val p = UserProfile(id = UUID.randomUUID().toString().take(8), name = name.trim().ifEmpty { "Profil" }, isChild = isChild)
        write("profiles.json", profiles() + p); return p
    }
    fun saveProfiles(list: List<UserProfile>) = write("profiles.json", list)
    fun updateProfile(p: UserProfile) = saveProfiles(profiles().map { if (it.id == p.id) p else it })
    fun removeProfile(id: String) {
        if (id == "default") return // ilk profil silinemez
        write("profiles.json", profiles().filter { it.id != id })
        // The profile's own data file is removed along with its entry.
        File(dir, "profile_$id.json").delete()
    }

    // --- Kullanici verisi (izleme gecmisi / favoriler / devam) — PROFIL basina ---
    private fun profileFile(id: String) = "profile_$id.json"
    fun profileData(id: String): ProfileData = read(profileFile(id), ProfileData::class.java) { ProfileData() }
    /** Profil verisini atomik olarak guncelle. */
    private fun editProfile(id: String, f: (ProfileData) -> Unit) = synchronized(lock) {
        // f changes d in place, and that same object is written back and returned.
        val d = profileData(id)
        f(d)
        write(profileFile(id), d)
        d
    }

    // Favoriler (toggle)
    fun toggleFavorite(profileId: String, key: String): Boolean {
        var now = false
        // remove returns true when the key was present, so the favorite is turned off and the
        // result is false; otherwise the key is added and the result is true.
        editProfile(profileId) { d -> now = if (d.favorites.remove(key)) false else { d.favorites.add(key); true } }
        return now
    }

    fun editProfileData(profileId: String, f: (ProfileData) -> Unit) { editProfile(profileId, f) }

    // Gecmis
    fun clearHistory(profileId: String) = editProfile(profileId) { it.history.clear() }

    fun addHistory(profileId: String, key: String, name: String, limit: Int = 200) {
        editProfile(profileId) {
            it.history.removeAll { h -> h.key == key }
            it.history.add(0, HistoryEntry(key, name, System.currentTimeMillis()))
            // The newest entry sits at index 0, and an earlier entry with the same key was already
            // removed. With limit 200 and 200 entries, adding a new key gives 201 entries, and the
            // oldest one is dropped from the end.
            while (it.history.size > limit) it.history.removeAt(it.history.size - 1)
        }
    }

    // Devam et
    fun saveResume(profileId: String, key: String, positionMs: Long, durationMs: Long, title: String) {
        editProfile(profileId) {
            // Past 95 percent counts as finished: with a duration of 100000, a position of 96000
            // is above 95000, so the entry is removed. Positions of 10 seconds or less leave any
            // stored entry as it is.
            if (durationMs > 0 && positionMs > durationMs * 0.95)
                it.resume.remove(key)
            else if (positionMs > 10_000)
                it.resume[key] = ResumeEntry(positionMs, durationMs, title, System.currentTimeMillis())
        }
    }
}

/** Oynatma listesi, içerik türü ve akış kimliğinden oluşan içerik anahtarı. */
fun streamKey(playlistId: String, stream: IptvStream): String =
    "$playlistId|${stream.type.name}|${stream.streamId}"
