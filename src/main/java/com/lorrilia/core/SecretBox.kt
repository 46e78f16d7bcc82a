/*
 * Stores secrets on disk in encrypted form and encrypts backups under a user password, both with
 * AES-GCM. A 256-bit key is created once in the data directory on first use, and seal and open
 * convert strings to and from a prefixed base64 form. The password functions derive a separate key
 * with PBKDF2 from a random salt stored with the output. Every encryption draws a fresh 12-byte
 * IV, which decrypt reads back from the front of the data.
 */
package com.lorrilia.core

import java.io.File
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Sır kasası: parolaları diskte AES-GCM ile mühürler. Anahtar veri dizininde bir kez üretilir;
 * yedekler ise paroladan (PBKDF2) türetilen anahtarla şifrelenir.
 */
object SecretBox {
    /**
     * Marks sealed values so that open can return plain values unchanged; a plain value that
     * happens to start with this prefix would be treated as sealed.
     */
    private const val PREFIX = "sb1:"
    private val random = SecureRandom()

    /**
     * The key is created lazily on the first seal or open and is stored as raw key bytes; if the
     * file is lost, values sealed under it can no longer be opened.
     */
    private val key: SecretKey by lazy {
        val f = File(AppPaths.dataDir, "secret.key")
        if (!f.exists()) f.writeBytes(KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().encoded)
        SecretKeySpec(f.readBytes(), "AES")
    }

    // iv(12) + şifreli metin
    private fun encrypt(plain: ByteArray, k: SecretKey): ByteArray {
        // A new random IV on every call keeps any IV from being reused under the same key, which
        // GCM depends on.
        val iv = ByteArray(12).also(random::nextBytes)
        val c = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, k, GCMParameterSpec(128, iv)) }
        // doFinal appends the 128-bit authentication tag, so the output is the 12-byte IV, then
        // the ciphertext, then the tag.
        return iv + c.doFinal(plain)
    }

    private fun decrypt(data: ByteArray, k: SecretKey): ByteArray {
        // The IV is read from the first 12 bytes; a wrong key or altered data fails the tag check
        // and doFinal throws.
        val c = Cipher.getInstance("AES/GCM/NoPadding")
            .apply { init(Cipher.DECRYPT_MODE, k, GCMParameterSpec(128, data, 0, 12)) }
        return c.doFinal(data, 12, data.size - 12)
    }

    fun seal(plain: String): String =
        PREFIX + Base64.getEncoder().encodeToString(encrypt(plain.toByteArray(Charsets.UTF_8), key))

    /** Mühürlü değilse değer olduğu gibi döner. */
    fun open(value: String): String {
        if (!value.startsWith(PREFIX)) return value
        return String(decrypt(Base64.getDecoder().decode(value.removePrefix(PREFIX)), key), Charsets.UTF_8)
    }

    private fun passwordKey(password: String, salt: ByteArray): SecretKey {
        // 100,000 iterations of PBKDF2-HMAC-SHA256 produce a 256-bit AES key.
        val spec = PBEKeySpec(password.toCharArray(), salt, 100_000, 256)
        return SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded, "AES")
    }

    // tuz(16) + iv(12) + şifreli metin, base64
    fun encryptWithPassword(data: ByteArray, password: String): String {
        // A fresh 16-byte salt per backup means the same password yields a different key each
        // time, so decryption must read the salt back from the data.
        val salt = ByteArray(16).also(random::nextBytes)
        return Base64.getEncoder().encodeToString(salt + encrypt(data, passwordKey(password, salt)))
    }

    /** Yanlış parolada GCM doğrulaması başarısız olur ve istisna atılır. */
    fun decryptWithPassword(text: String, password: String): ByteArray {
        val raw = Base64.getDecoder().decode(text)
        // Splits the layout written by encryptWithPassword: bytes 0 to 15 are the salt, and the
        // remainder is the IV, ciphertext and tag.
        return decrypt(raw.copyOfRange(16, raw.size), passwordKey(password, raw.copyOfRange(0, 16)))
    }
}
