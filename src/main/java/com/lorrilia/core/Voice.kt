/*
 * Captures one spoken utterance offline and returns it as text, or null. On Windows, listen runs a
 * one-line PowerShell script that drives System.Speech dictation and reads what it prints.
 * Elsewhere it first makes sure a per-language Vosk model is unpacked under the app data
 * directory, downloading and unzipping it on first use, then streams microphone audio into a
 * recognizer until text appears or time runs out. Any language code other than "en" selects
 * Turkish on both paths. Both paths report progress through onStatus and turn failures or silence
 * into null.
 */
package com.lorrilia.core

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.TargetDataLine
import okhttp3.OkHttpClient
import okhttp3.Request
import org.vosk.Model
import org.vosk.Recognizer

/**
 * Offline voice capture. No cloud.
 * Windows: uses the built-in System.Speech dictation engine in the user's
 * chosen language (free grammar). Other platforms: offline Vosk (model),
 * configured for the user's chosen language.
 */
object Voice {

    /**
     * Case-insensitive substring test on the OS name, so "Windows 10" matches.
     */
    fun isWindows() = System.getProperty("os.name").lowercase().contains("win")

    /**
     * Record one utterance. [lang] is the UI language code ("tr" or "en").
     * Returns the recognized text, or null on silence/failure.
     */
    fun listen(http: OkHttpClient, lang: String, seconds: Int = 7, onStatus: (String) -> Unit = {}): String? {
        // Only the Vosk path needs the HTTP client, for the one-time model download.
        return if (isWindows()) listenWindows(lang, seconds, onStatus) else listenVosk(http, lang, seconds, onStatus)
    }

    // ---------- Windows: language-aware System.Speech dictation ----------
    // Built as one compact line (no newlines).
    fun windowsScript(lang: String, seconds: Int): String {
        // Prefer the requested culture's recognition engine, fall back to the default one.
        val culture = if (lang == "en") "en-US" else "tr-TR"
        // Dollar signs are escaped so PowerShell variables reach the script literally, while
        // culture and seconds are interpolated by Kotlin. If creating an engine for the culture
        // throws, the catch falls back to the default engine; output is forced to UTF-8 so Turkish
        // letters decode correctly on the Kotlin side.
        return "\$ErrorActionPreference='Stop'; Add-Type -AssemblyName System.Speech; " +
            "\$ci = New-Object System.Globalization.CultureInfo('$culture'); " +
            "try { \$r = New-Object System.Speech.Recognition.SpeechRecognitionEngine(\$ci) } " +
            "catch { \$r = New-Object System.Speech.Recognition.SpeechRecognitionEngine }; " +
            "\$r.SetInputToDefaultAudioDevice(); " +
            "\$r.LoadGrammar((New-Object System.Speech.Recognition.DictationGrammar)); " +
            "\$res = \$r.Recognize([TimeSpan]::FromSeconds($seconds)); " +
            "if (\$res) { [Console]::OutputEncoding=[Text.Encoding]::UTF8; Write-Output \$res.Text }"
    }

    private fun listenWindows(lang: String, seconds: Int, onStatus: (String) -> Unit): String? {
        onStatus("listening")
        return try {
            // Stderr is left separate, so engine errors never mix into the recognized text read
            // from stdout.
            val p = ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-Command",
                windowsScript(lang, seconds)).redirectErrorStream(false).start()
            // readBytes returns only after the script closes stdout, which happens when it exits.
            val out = p.inputStream.readBytes().toString(Charsets.UTF_8).trim()
            // The wait allows ten seconds beyond the recognition window, e.g. 7 seconds gives up
            // to 17.
            p.waitFor(seconds + 10L, TimeUnit.SECONDS)
            // No output, meaning no match or a failed script, becomes null.
            out.ifBlank { null }
        } catch (e: Throwable) { null }
    }

    // ---------- Vosk (offline, per-language model) ----------
    fun voskModelDir(lang: String): File = File(AppPaths.dataDir, "vosk-" + (if (lang == "en") "en" else "tr"))

    /**
     * Picks the small model archive for English, otherwise for Turkish.
     */
    private fun modelUrl(lang: String) = if (lang == "en")
        "https://alphacephei.com/vosk/models/vosk-model-small-en-us-0.15.zip"
    else "https://alphacephei.com/vosk/models/vosk-model-small-tr-0.3.zip"

    private fun ensureModel(http: OkHttpClient, lang: String, onStatus: (String) -> Unit): File? {
        val dir = voskModelDir(lang)
        // An existing am or conf subfolder counts as an already unpacked model, so no download
        // happens.
        if (File(dir, "am").isDirectory || File(dir, "conf").isDirectory) return dir
        onStatus("downloading model")
        return try {
            dir.mkdirs()
            // A derived client with a 120-second read timeout covers the large archive without
            // changing the shared client.
            val resp = http.newBuilder().readTimeout(120, TimeUnit.SECONDS).build()
                .newCall(Request.Builder().url(modelUrl(lang)).build()).execute()
            resp.use { r ->
                ZipInputStream(r.body!!.byteStream()).use { zis ->
                    var e = zis.nextEntry
                    while (e != null) {
                        // Drops the archive's top folder: "model-x/am/final.mdl" becomes
                        // "am/final.mdl", and the bare "model-x/" entry becomes empty and is
                        // skipped.
                        val rel = e.name.substringAfter('/') // strip top folder
                        if (rel.isNotEmpty() && !rel.contains("..")) {
                            val out = File(dir, rel)
                            if (e.isDirectory) out.mkdirs() else { out.parentFile.mkdirs()
                                FileOutputStream(out).use { zis.copyTo(it) } }
                        }
                        e = zis.nextEntry
                    }
                }
            }
            // Any exception deletes the partial folder and returns null, so the next call
            // downloads again.
            dir
        } catch (e: Throwable) { dir.deleteRecursively(); return null }
    }

    private fun listenVosk(http: OkHttpClient, lang: String, seconds: Int, onStatus: (String) -> Unit): String? {
        // Without a model there is nothing to recognize, so listening ends before the microphone
        // opens.
        val model = ensureModel(http, lang, onStatus) ?: return null
        var m: Model? = null; var rec: Recognizer? = null; var line: TargetDataLine? = null
        return try {
            m = Model(model.absolutePath)
            // The recognizer rate must match the capture format below: 16 kHz, 16-bit signed,
            // mono, little-endian.
            rec = Recognizer(m, 16000f)
            val fmt = AudioFormat(16000f, 16, 1, true, false)
            line = AudioSystem.getTargetDataLine(fmt)
            line.open(fmt); line.start()
            onStatus("listening")
            // At 32,000 bytes per second, each 4096-byte read holds about 128 ms of audio.
            val buf = ByteArray(4096)
            val end = System.currentTimeMillis() + seconds * 1000L
            var text = ""
            while (System.currentTimeMillis() < end) {
                val n = line.read(buf, 0, buf.size)
                if (n <= 0) continue
                // acceptWaveForm returns true when a phrase completes; the first non-blank
                // completed phrase ends capture early.
                if (rec.acceptWaveForm(buf, n)) {
                    text = Regex("\"text\"\\s*:\\s*\"(.*?)\"").find(rec.result)?.groupValues?.get(1) ?: ""
                    if (text.isNotBlank()) break
                }
            }
            // If no phrase completed before the deadline, the final result flushes the buffered
            // audio.
            if (text.isBlank()) text = Regex("\"text\"\\s*:\\s*\"(.*?)\"").find(rec.finalResult)?.groupValues?.get(1) ?: ""
            line.stop()
            // The finally block releases line, recognizer and model even when setup fails partway.
            text.ifBlank { null }
        } catch (e: Throwable) { null } finally { line?.close(); rec?.close(); m?.close() }
    }
}
