/*
 * Seals and opens byte arrays with AES-GCM under a single 32-byte key held in a file, which is
 * filled with random bytes the first time it is needed. A sealed value is the nonce followed by
 * the cipher output, and open expects exactly that layout.
 */
package com.daltavo.android46

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256-GCM with a fresh 12-byte nonce in front and the 16-byte tag behind, so a sealed value is
 * 28 bytes longer than its plaintext. The 32-byte key is kept in a private file, made on first use.
 */
class KeyFileCipher(private val keyFile: File) : QueueCipher {
    /**
     * The key is made or read on the first seal or open, not in the constructor. A key file of any
     * length other than 32 bytes makes that call fail.
     */
    private val key by lazy {
        if (!keyFile.exists()) {
            // Written beside the key and moved into place, so a torn write never becomes the key.
            val staged = File(keyFile.parentFile, keyFile.name + ".tmp")
            staged.outputStream().use { it.write(LedgerStore.randomBytes(32)); it.fd.sync() }
            Files.move(staged.toPath(), keyFile.toPath(), StandardCopyOption.ATOMIC_MOVE)
        }
        SecretKeySpec(keyFile.readBytes().also { require(it.size == 32) { "Damaged queue key." } }, "AES")
    }

    override fun seal(bytes: ByteArray): ByteArray {
        val nonce = LedgerStore.randomBytes(12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, nonce))
        return nonce + cipher.doFinal(bytes)
    }

    override fun open(bytes: ByteArray): ByteArray {
        // 28 is the 12-byte nonce plus the 16-byte tag, the size of a sealed empty plaintext.
        require(bytes.size >= 28) { "Damaged encrypted file." }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The nonce comes from the first 12 bytes. doFinal checks the tag over the rest and throws
        // if anything was altered.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 0, 12))
        return cipher.doFinal(bytes, 12, bytes.size - 12)
    }
}
