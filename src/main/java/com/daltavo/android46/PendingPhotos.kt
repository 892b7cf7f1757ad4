/*
 * Keeps an encrypted queue of photos waiting for desktop review in one file under root. Every read
 * goes through entries(), which decrypts and checks the sealed JSON document. Every change reads
 * the entries, edits the array in memory and passes it to commit, which rewrites the whole file
 * through a temporary file and an atomic move. exportZIP packs the queue with a review manifest,
 * and markReceipts stores the statuses the desktop reports back.
 */
package com.daltavo.android46

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * The root directory is created if it is missing, and the cipher seals and opens the whole queue
 * file as one blob.
 */
class PendingPhotos(val root: File, private val cipher: QueueCipher) {
    val file = File(root, "pending-photos.enc")
    /**
     * When set, commit throws after writing the temporary file but before the move, so the
     * previous queue file stays in place.
     */
    var failBeforeCommit = false

    init {
        require(root.isDirectory || root.mkdirs())
        // Removes temporary files left behind by any commit that stopped before its move.
        root.listFiles()?.filter { it.name.startsWith(".pending-") }?.forEach { it.delete() }
    }

    fun entries(): JSONArray {
        if (!file.exists()) return JSONArray()
        // The sealed file may be slightly larger than the plaintext limit.
        if (file.length() > MAX_BYTES + 128) throw IllegalArgumentException("Pending-photo queue is oversized.")
        val plain = cipher.open(file.readBytes())
        // Checks the decrypted size against the same limit that commit enforces.
        require(plain.size <= MAX_BYTES)
        val document = JSONObject(String(plain, Charsets.UTF_8))
        // Only version 1 documents are accepted, and any other version throws.
        require(document.getInt("version") == 1)
        return document.getJSONArray("photos")
    }

    private fun commit(values: JSONArray) {
        val plain = jsonBytes(JSONObject().put("version", 1).put("photos", values))
        require(plain.size <= MAX_BYTES) { "Pending photos exceed 64 MiB. Review the photos on your computer and remove completed phone copies first." }
        val sealed = cipher.seal(plain)
        // Decrypts the sealed bytes again and compares them, so a cipher that cannot reverse its
        // own output fails here before the existing file is touched.
        require(cipher.open(sealed).contentEquals(plain))
        // Write to a temporary file first, then atomically replace the queue.
        val temporary = File(root, ".pending-${UUID.randomUUID()}")
        try {
            temporary.outputStream().use { it.write(sealed); it.fd.sync() }
            if (failBeforeCommit) throw IllegalStateException("Controlled pending-photo write failure.")
            // The atomic move means readers see either the old queue or the new one, never a
            // partly written file.
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move the temporary path no longer exists, so this only removes a
            // file left by a failed write or move.
            temporary.delete()
        }
    }

    fun append(recordId: String, snapshotSHA256: String, source: String, photos: JSONArray, originHost: String = ""): JSONObject {
        // The snapshot hash must be 64 lowercase hex characters.
        require(recordId.length in 1..200 && snapshotSHA256.matches(Regex("[a-f0-9]{64}")))
        require(source in setOf("camera", "gallery"))
        require(photos.length() in 1..8) { "Choose one to eight photos." }
        val entries = entries()
        // For example, with 195 queued entries, adding 6 photos gives 201, which is over 200 and
        // refused, while adding 5 is allowed.
        require(entries.length() + photos.length() <= MAX_PHOTOS) { "Review the photos on your computer and remove completed phone copies before adding more." }
        // Each photo goes through LedgerStore.attachmentBytes before any entry is added, so if
        // that throws for any photo, nothing is committed.
        jsonArray(photos).forEach { LedgerStore.attachmentBytes(it) }
        // Each photo gets its own random id, which discard, markReceipts and the ZIP file names
        // use later.
        jsonArray(photos).forEach { photo ->
            entries.put(JSONObject().put("id", UUID.randomUUID().toString()).put("recordId", recordId)
                .put("snapshotSHA256", snapshotSHA256).put("originHost", originHost).put("source", source)
                .put("capturedAt", Instant.now().toString()).put("photo", copyJson(photo)))
        }
        commit(entries)
        return JSONObject().put("added", photos.length()).put("pending", entries.length()).put("recordId", recordId)
    }

    /**
     * Returns entry metadata without photo data, and reads desktopStatus with optString because it
     * exists only after markReceipts has set it.
     */
    fun summaries(): JSONArray = JSONArray().apply {
        jsonArray(entries()).forEach { entry ->
            put(JSONObject().put("id", entry.getString("id")).put("recordId", entry.getString("recordId"))
                .put("source", entry.getString("source")).put("capturedAt", entry.getString("capturedAt"))
                .put("name", entry.getJSONObject("photo").getString("name"))
                .put("originHost", entry.optString("originHost")).put("desktopStatus", entry.optString("desktopStatus")))
        }
    }

    fun markReceipts(receipts: JSONArray) {
        val entries = entries()
        jsonArray(receipts).forEach { receipt ->
            require(receipt.getString("status") in setOf("pending", "approved", "rejected"))
            // Receipts whose id matches no entry are ignored.
            jsonArray(entries).firstOrNull { it.getString("id") == receipt.getString("id") }
                ?.put("desktopStatus", receipt.getString("status"))
        }
        commit(entries)
    }

    fun discard(id: String) {
        val entries = entries()
        // Throws when the id is not queued, instead of rewriting an unchanged file.
        require(jsonArray(entries).any { it.getString("id") == id }) { "Pending photo no longer exists." }
        val retained = jsonArray(entries).filterNot { it.getString("id") == id }
        commit(JSONArray(retained))
    }

    fun exportZIP(): ByteArray {
        val entries = entries()
        require(entries.length() > 0) { "There are no pending photos to export." }
        val manifest = JSONObject()
            .put("format", "2A_LEDGER_PENDING_PHOTOS").put("version", 1).put("desktopCompatibility", "0.5.17")
            .put("approvalRequired", true)
            .put("instructions", "Review these photos on the desktop. Use the recordId to locate the existing record, then add approved images with Add Photos. This package does not edit an inventory.")
        val manifestPhotos = JSONArray()
        val buffer = ByteArrayOutputStream()
        ZipOutputStream(buffer).use { zip ->
            jsonArray(entries).forEach { entry ->
                val photo = entry.getJSONObject("photo")
                val bytes = LedgerStore.attachmentBytes(photo)
                // For example, a data value starting "data:image/png;base64," gives "image/png"
                // and the extension png, and any unlisted type gets bmp.
                val mime = photo.getString("data").substringBefore(';').substringAfter(':')
                val extension = when (mime) {
                    "image/jpeg" -> "jpg"; "image/png" -> "png"; "image/webp" -> "webp"
                    "image/gif" -> "gif"; "image/heic" -> "heic"; "image/heif" -> "heif"
                    "image/avif" -> "avif"; else -> "bmp"
                }
                val name = "photos/${entry.getString("id")}.$extension"
                zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry()
                // Each manifest item is the queue entry without its embedded photo, plus the ZIP
                // path, SHA-256, size and MIME type of the written bytes.
                manifestPhotos.put(copyJson(entry).also { copy ->
                    copy.remove("photo")
                    copy.put("file", name).put("sha256", sha256(bytes)).put("bytes", bytes.size).put("mime", mime)
                })
            }
            manifest.put("photos", manifestPhotos)
            // The manifest is written after every photo entry, so it lists all file names and
            // hashes.
            zip.putNextEntry(ZipEntry("REVIEW-MANIFEST.json")); zip.write(jsonBytes(manifest)); zip.closeEntry()
        }
        // The archive is built entirely in memory, and export leaves the queue unchanged.
        return buffer.toByteArray()
    }

    companion object {
        /**
         * MAX_PHOTOS caps the total number of queued entries, and MAX_BYTES caps the plaintext
         * JSON document.
         */
        const val MAX_PHOTOS = 200
        const val MAX_BYTES = 64 * 1024 * 1024
    }
}
