/*
 * Keeps an encrypted offline copy of one inventory record per host, plus the attachments that
 * record references. Each host gets a folder named by the SHA-256 of its id. Every file is sealed
 * with the cipher and written through atomic. save first writes the current readable snapshot as a
 * fallback copy, then replaces it. The invalid set is shared by attachment, saveAttachment, next
 * and status: it marks attachment files whose last read failed, so they count as missing until
 * they are rewritten.
 */
package com.daltavo.android46

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

class WifiOfflineStore(private val root: File, private val cipher: QueueCipher) {
    /**
     * Paths of attachment files whose last read failed; kept only in memory, so a new instance
     * starts with none marked.
     */
    private val invalid = mutableSetOf<String>()
    /**
     * When true, atomic throws after the temp file is verified but before the move, so the
     * existing file stays untouched.
     */
    var failBeforeCommit = false
    init { require(root.isDirectory || root.mkdirs()) }

    private fun folder(host: String): File {
        require(host.isNotBlank() && host.length <= 200)
        return File(root, sha256(host.toByteArray(Charsets.UTF_8))).also { require(it.isDirectory || it.mkdirs()) }
    }
    private fun read(file: File): JSONObject {
        val length = file.length()
        // Sealed files must fall between the smallest and largest sizes the cipher can produce.
        require(length in 30L..LedgerStore.MAX_BYTES + 128L)
        return JSONObject(String(cipher.open(file.readBytes()), Charsets.UTF_8))
    }
    // Writes to a temporary file, verifies it decrypts back, then moves it into place.
    private fun atomic(file: File, value: JSONObject) {
        val plaintext = jsonBytes(value)
        require(plaintext.size <= LedgerStore.MAX_BYTES)
        // Checked before sealing, so a full disk fails early while the existing file is still in
        // place.
        require(file.parentFile!!.usableSpace > plaintext.size * 3L + 16L * 1024 * 1024) { "Phone storage is full. Your previous saved copy is safe." }
        val encrypted = cipher.seal(plaintext)
        val temp = File(file.parentFile, ".offline-${UUID.randomUUID()}")
        try {
            FileOutputStream(temp).use { stream -> stream.write(encrypted); stream.fd.sync() }
            // Reading back and decrypting the synced temp file catches a bad write before it can
            // replace the good file.
            require(cipher.open(temp.readBytes()).contentEquals(plaintext))
            if (failBeforeCommit) throw IllegalStateException("Offline copy could not be saved. Your previous copy is safe.")
            // The move replaces the target in one step; the finally block then deletes the temp
            // file, which is already gone after a successful move, and zeroes the plaintext
            // buffer.
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally { temp.delete(); plaintext.fill(0) }
    }

    fun snapshot(host: String): JSONObject? {
        if (host.isBlank()) return null
        // Tries the current copy first, then the previous one; a file that fails to decrypt, names
        // another host or fails validation yields null, so the next name is tried, and null is
        // returned if both fail.
        return listOf("inventory.enc", "inventory-previous.enc").firstNotNullOfOrNull { name ->
            val file = File(folder(host), name)
            if (!file.exists()) return@firstNotNullOfOrNull null
            runCatching { read(file).also { require(it.getString("hostId") == host); LedgerStore.validate(it.getJSONObject("payload")); references(it.getJSONObject("payload")) } }.getOrNull()
        }
    }
    fun save(host: String, name: String, revision: String, payload: JSONObject): JSONObject {
        LedgerStore.validate(payload); references(payload)
        val record = JSONObject().put("version", 1).put("hostId", host).put("name", name.take(200)).put("revision", revision).put("savedAt", Instant.now().toString()).put("payload", copyJson(payload))
        // Whatever snapshot returns (the current copy, or the previous one when the current is
        // unreadable) is written as the previous copy first, so a failed second write still leaves
        // a readable fallback.
        snapshot(host)?.let { atomic(File(folder(host), "inventory-previous.enc"), it) }
        atomic(File(folder(host), "inventory.enc"), record)
        return record
    }
    private fun attachmentFile(host: String, meta: JSONObject): File {
        validateMeta(meta)
        // The name joins id and hash, so a new hash for the same id gets its own file.
        return File(folder(host), "${meta.getString("id")}-${meta.getString("sha256")}.enc")
    }
    fun attachment(host: String, meta: JSONObject): JSONObject? {
        val file = attachmentFile(host, meta)
        if (!file.exists()) return null
        // Any failure, whether decryption, a host or id mismatch, or the hash check, marks the
        // path invalid and returns null; a successful read clears the mark.
        return try {
            val record = read(file)
            require(record.getString("hostId") == host && record.getString("id") == meta.getString("id") && record.getString("sha256") == meta.getString("sha256"))
            record.getJSONObject("attachment").also { validateAttachment(it, meta); invalid.remove(file.path) }
        } catch (e: Exception) { invalid += file.path; null }
    }
    fun saveAttachment(host: String, meta: JSONObject, value: JSONObject) {
        validateAttachment(value, meta)
        val file = attachmentFile(host, meta)
        atomic(file, JSONObject().put("hostId", host).put("id", meta.getString("id")).put("sha256", meta.getString("sha256")).put("attachment", copyJson(value)))
        invalid.remove(file.path)
    }
    /**
     * Returns the first reference whose file is missing or marked invalid, or null when every file
     * is present.
     */
    fun next(host: String, payload: JSONObject): JSONObject? = references(payload).firstOrNull { meta -> !attachmentFile(host, meta).let { it.exists() && it.path !in invalid } }
    fun status(host: String, envelope: JSONObject?): JSONObject {
        if (envelope == null) return JSONObject().put("available", false)
        val references = references(envelope.getJSONObject("payload"))
        // Counts references whose file exists and is not marked invalid; for example, 3 references
        // with one missing and one invalid give ready 1, total 3, complete false.
        val ready = references.count { !attachmentFile(host, it).let { file -> !file.exists() || file.path in invalid } }
        return JSONObject().put("available", true).put("savedAt", envelope.getString("savedAt")).put("ready", ready).put("total", references.size).put("complete", ready == references.size)
    }
    companion object {
        /**
         * Copies each item's companionFile objects from photos and companionDocuments, validates
         * them, and drops repeats with the same id and hash; items lacking those arrays add
         * nothing.
         */
        fun references(payload: JSONObject): List<JSONObject> {
            val items = payload.getJSONArray("items")
            return jsonArray(items).flatMap { item -> listOf("photos", "companionDocuments").flatMap { field -> jsonArray(item.optJSONArray(field) ?: JSONArray()).mapNotNull { it.optJSONObject("companionFile")?.let { file -> copyJson(file) } } } }
                .onEach(::validateMeta).distinctBy { it.getString("id") + it.getString("sha256") }
        }
        /**
         * Both id and sha256 must be exactly 64 lowercase hex characters.
         */
        private fun validateMeta(meta: JSONObject) { require(Regex("[a-f0-9]{64}").matches(meta.getString("id")) && Regex("[a-f0-9]{64}").matches(meta.getString("sha256"))) }
        private fun validateAttachment(value: JSONObject, meta: JSONObject) {
            validateMeta(meta)
            // The hash is taken over the UTF-8 bytes of the data string as stored.
            require(sha256(value.getString("data").toByteArray(Charsets.UTF_8)) == meta.getString("sha256")) { "The original attachment did not verify." }
            LedgerStore.attachmentBytes(value, meta.optBoolean("document"))
        }
    }
}
