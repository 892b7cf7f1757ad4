/*
 * Keeps, per host, a trial deadline and the latest time seen, sealed by QueueCipher in a file
 * named by the host's sha256. accept stores a version-1 policy and refuses to change a stored
 * deadline unless upgradedFromTrial names it. expired checks the deadline against a time that
 * never falls below the stored high-water mark. Both methods lock the same instance.
 */
package com.daltavo.android46

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant

import org.json.JSONObject

/** Keeps an encrypted per-host trial deadline and a high-water mark of observed time so clock rollbacks cannot extend a trial. */
class TrialAccess(
    private val root: File,
    private val cipher: QueueCipher,
    private val wall: () -> Long = System::currentTimeMillis,
    private val monotonic: () -> Long = System::nanoTime
) {
    /**
     * anchor and ticks pair wall time with the monotonic counter at construction, so elapsed
     * nanoseconds added to anchor still count if the wall clock is set back.
     */
    private val anchor = wall()
    private val ticks = monotonic()

    init { require(root.isDirectory || root.mkdirs()) }

    @Synchronized
    fun accept(host: String, policy: JSONObject) {
        require(policy.getInt("version") == 1)
        val stored = read(host)
        val deadline = if (policy.isNull("trialExpiresAt")) null else Instant.parse(policy.getString("trialExpiresAt")).toEpochMilli()
        val issued = Instant.parse(policy.getString("serverTime")).toEpochMilli()
        if (stored != null && !stored.isNull("deadline")) {
            val confirmedDeadline = stored.getLong("deadline")
            // Example: stored deadline 1000, a null trialExpiresAt and upgradedFromTrial parsing
            // to 1000 pass; a blank or "null" string gives null, which never equals the Long.
            val permanentUpgrade = deadline == null && policy.optString("upgradedFromTrial").takeIf { it.isNotBlank() && it != "null" }?.let {
                Instant.parse(it).toEpochMilli()
            } == stored.getLong("deadline")
            require(deadline == confirmedDeadline || permanentUpgrade) { "The trial deadline changed without an authenticated permanent upgrade." }
        }
        // highWater never decreases: it takes the largest of serverTime, the wall clock and the
        // previous mark.
        save(host, JSONObject().put("deadline", deadline ?: JSONObject.NULL).put("highWater", maxOf(issued, wall(), stored?.optLong("highWater") ?: 0L)))
    }

    @Synchronized
    fun expired(host: String): Boolean {
        if (host.isBlank()) return false
        val stored = read(host) ?: return false
        if (stored.isNull("deadline")) return false
        // Current time is the latest of the wall clock, the stored high-water mark and the monotonic elapsed time since construction.
        val now = maxOf(wall(), stored.getLong("highWater"), anchor + (monotonic() - ticks) / 1_000_000)
        // Writes back only once time passes the stored mark by more than 60 seconds, limiting disk
        // writes.
        if (now > stored.getLong("highWater") + 60_000) { stored.put("highWater", now); save(host, stored) }
        return now >= stored.getLong("deadline")
    }

    private fun read(host: String): JSONObject? = file(host).takeIf(File::exists)?.let { JSONObject(String(cipher.open(it.readBytes()), Charsets.UTF_8)) }
    /**
     * Writes a .tmp sibling, then atomically renames it over the target, so a reader sees the old
     * or the new file whole.
     */
    private fun save(host: String, payload: JSONObject) { val target = file(host); val temporary = File(root, target.name + ".tmp"); temporary.writeBytes(cipher.seal(jsonBytes(payload))); Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING) }
    private fun file(host: String) = File(root, "${sha256(host.toByteArray(Charsets.UTF_8))}.enc")
}
