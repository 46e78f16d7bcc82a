/*
 * Bundles Store's JSON files into one document under data and restores them from it. create reads
 * a fixed list plus every profile_ and edits_ file, strips playlist secrets or opens them to plain
 * form, and may wrap the result in a password-encrypted envelope. restore unwraps that envelope,
 * checks the app marker, replaces the directory's JSON files and seals playlist passwords again
 * through SecretBox.
 */
package com.lorrilia.core

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import kotlin.text.Charsets

/** Tam yedek: JSON dosyaları tek JSON'da. İsteğe bağlı parola ile şifrelenir. */
object Backup {
    const val MIN_PASSWORD = 8

    private val files = listOf(
        "playlists.json", "settings.json", "profiles.json", "prefs.json", "reminders.json",
        "links.json", "downloads.json",
    )

    /**
     * Both entries must match and hold at least MIN_PASSWORD characters, so eight matching
     * characters pass and seven fail.
     */
    fun validPassword(p: String, again: String) = p.length >= MIN_PASSWORD && p == again

    fun create(store: Store, includeSecrets: Boolean, password: String? = null): String {
        val root = JsonObject().apply {
            addProperty("app", "LORRILIA")
            addProperty("version", 1)
        }
        val dir = store.directory
        // Per-profile and edits files are added by prefix; if the directory cannot be listed, only
        // the fixed list is used.
        val names = files + ((dir.list()?.filter {
            (it.startsWith("profile_") || it.startsWith("edits_")) && it.endsWith(".json")
        } ?: emptyList()))
        val data = JsonObject()
        names.forEach { name ->
            val f = File(dir, name)
            if (!f.exists()) return@forEach
            // Missing, unreadable or malformed files are skipped rather than failing the whole
            // backup.
            val parsed = runCatching { JsonParser.parseString(f.readText()) }.getOrNull() ?: return@forEach
            var el: JsonElement = parsed
            if (name == "playlists.json" && el.isJsonArray) {
                val pl = JsonArray()
                for (e in el.asJsonArray) {
                    val o = e.asJsonObject.deepCopy()
                    // Without secrets the credentials and the whole proxy object are dropped and
                    // URL query secrets blanked, so no password leaves in any form.
                    if (!includeSecrets) {
                        o.remove("password"); o.remove("username"); o.remove("mac")   // sızdırmaz
                        o.remove("proxy")
                        if (o.has("url")) o.addProperty("url", stripSecrets(o["url"].asString))
                    } else if (o.has("password") && !o["password"].isJsonNull) {
                        o.addProperty("password", SecretBox.open(o["password"].asString))
                    }
                    if (includeSecrets) sealProxy(o, seal = false)   // proxy parolası da düz
                    pl.add(o)
                }
                el = pl
            }
            // Dış sağlayıcı anahtarı ve ebeveyn PIN'i sızdırmaz yedeğe girmez.
            if (name == "prefs.json" && !includeSecrets && el.isJsonObject) {
                el.asJsonObject.remove("tmdbKey")
                el.asJsonObject.remove("parentalPin")
            }
            data.add(name, el)
        }
        root.add("data", data)
        val json = GSON.toJson(root)
        // Encryption needs both includeSecrets and a non-empty password; a stripped backup is
        // always returned as plain JSON.
        if (!includeSecrets || password.isNullOrEmpty()) return json
        val envelope = JsonObject().apply {
            addProperty("app", "LORRILIA")
            addProperty("encrypted", true)
            addProperty("payload", SecretBox.encryptWithPassword(json.toByteArray(Charsets.UTF_8), password))
        }
        return GSON.toJson(envelope)
    }

    /**
     * Any parse failure, non-object text or missing flag counts as unencrypted, so restore then
     * treats the text as plain JSON.
     */
    fun isEncrypted(text: String): Boolean = runCatching {
        JsonParser.parseString(text).asJsonObject.get("encrypted")?.asBoolean ?: false
    }.getOrDefault(false)

    fun restore(store: Store, text: String, password: String? = null) {
        val json = if (isEncrypted(text)) {
            val payload = JsonParser.parseString(text).asJsonObject["payload"].asString
            try {
                // A null password is tried as empty; any decryption failure, including a wrong
                // password, surfaces as one IllegalArgumentException.
                String(SecretBox.decryptWithPassword(payload, password ?: ""), Charsets.UTF_8)
            } catch (e: Exception) {
                throw IllegalArgumentException("Parola yanlış ya da dosya bozuk")
            }
        } else text
        val root = runCatching { JsonParser.parseString(json).asJsonObject }.getOrNull()
            ?: throw IllegalArgumentException("Geçersiz yedek")
        // All checks run before anything is deleted, so a rejected backup leaves the directory
        // untouched.
        if (root["app"]?.asString != "LORRILIA" || !root.has("data"))
            throw IllegalArgumentException("Geçersiz yedek")
        val data = root.getAsJsonObject("data")
        // Deleting first means files absent from the backup do not survive the restore.
        val dir = store.directory
        // Önce mevcut JSON dosyaları silinir.
        dir.list()?.filter { it.endsWith(".json") }
            ?.forEach { File(dir, it).delete() }
        // Yalnız güvenli adlara yazılır (path-traversal engelli); create düz metin
        // verdiği için parolalar kasayla yeniden mühürlenir.
        data.entrySet().forEach { (name, el) ->
            if ("/" in name || "\\" in name || !name.endsWith(".json")) return@forEach
            // A JSON-null password is left as is; every other one, and the proxy pass, is sealed
            // before writing.
            if (name == "playlists.json" && el.isJsonArray) {
                for (e in el.asJsonArray) {
                    val o = e.asJsonObject
                    if (o.has("password") && !o["password"].isJsonNull)
                        o.addProperty("password", SecretBox.seal(o["password"].asString))
                    sealProxy(o, seal = true)   // proxy parolası düzdü — kasalanır
                }
            }
            // Other entries, including prefs.json, are written back exactly as they appear in the
            // backup.
            File(dir, name).writeText(GSON.toJson(el))
        }
    }

    // Proxy parolasını playlist'in diğer sırları gibi kasar (ya da geri açar).
    private fun sealProxy(o: JsonObject, seal: Boolean) {
        // Does nothing unless proxy is an object whose pass is a primitive, so playlists without a
        // proxy pass through unchanged.
        val px = o["proxy"]?.takeIf { it.isJsonObject }?.asJsonObject ?: return
        val pass = px["pass"]?.takeIf { it.isJsonPrimitive }?.asString ?: return
        px.addProperty("pass", if (seal) SecretBox.seal(pass) else SecretBox.open(pass))
    }

    // Sorgudaki username/password/token/key değerlerini boşaltır.
    private val secretParam = Regex("([?&](?:username|password|token|key)=)[^&]*", RegexOption.IGNORE_CASE)
    /**
     * Example: ?username=a&password=b&type=m3u becomes ?username=&password=&type=m3u; the key
     * stays and only its value is blanked.
     */
    fun stripSecrets(url: String): String = secretParam.replace(url, "$1")
}
