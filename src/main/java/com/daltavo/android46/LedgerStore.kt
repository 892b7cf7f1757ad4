/*
 * Keeps an inventory JSON payload in active.json inside a private directory, either as plain JSON
 * or as a scrypt/AES-256-GCM envelope, and copies the previous file into Backups on every commit.
 * Writes run validate, then wrap the payload as plain or protected state, then commit, which calls
 * atomicWrite (temp file, fsync, read-back hash, atomic move). The derived key and the decrypted
 * payload are shared state: a protected store must be unlocked before payload or save, and lock
 * wipes both. Turning protection on re-encrypts plain snapshots through a journaled
 * ProtectionMigration directory, which recoverMigration replays right away or at the next start.
 * Passing an in-memory payload gives a read-only network view.
 */
package com.daltavo.android46

import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.bouncycastle.crypto.generators.SCrypt
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Canonical JSON text with object keys sorted and no whitespace, so equal content gives equal
 * text; for example {"b":1,"a":[true]} becomes {"a":[true],"b":1}. Any other value type throws.
 */
fun canonical(value: Any?): String = when (value) {
    JSONObject.NULL, null -> "null"
    is JSONObject -> value.keys().asSequence().sorted().joinToString(
        prefix = "{",
        postfix = "}",
        separator = ",",
    ) { "${JSONObject.quote(it)}:${canonical(value.get(it))}" }
    is JSONArray -> (0 until value.length()).joinToString(
        prefix = "[",
        postfix = "]",
        separator = ",",
    ) { canonical(value.get(it)) }
    is String -> JSONObject.quote(value)
    is Boolean, is Number -> value.toString()
    else -> error("Unsupported JSON value")
}

/**
 * Deep copy: objects and arrays are rebuilt recursively, while strings, numbers, booleans and
 * JSONObject.NULL are returned as they are.
 */
fun copyValue(value: Any?): Any? = when (value) {
    is JSONObject -> JSONObject().also { copy -> value.keys().forEach { key -> copy.put(key, copyValue(value.get(key))) } }
    is JSONArray -> JSONArray().also { copy -> for (index in 0 until value.length()) copy.put(copyValue(value.get(index))) }
    else -> value
}

fun copyJson(value: JSONObject): JSONObject = copyValue(value) as JSONObject

/**
 * Produces the same text as canonical, but hands it to write piece by piece so digests and size
 * checks never build one large string.
 */
fun writeCanonical(
    value: Any?,
    write: (String) -> Unit,
) {
    when (value) {
        is JSONObject -> {
            write("{")
            // Keys are sorted here too, so the streamed text matches canonical exactly.
            value.keys().asSequence().sorted().forEachIndexed { index, key ->
                if (index > 0) write(",")
                write(JSONObject.quote(key))
                write(":")
                writeCanonical(value.get(key), write)
            }
            write("}")
        }
        is JSONArray -> {
            write("[")
            for (index in 0 until value.length()) {
                if (index > 0) write(",")
                writeCanonical(value.get(index), write)
            }
            write("]")
        }
        else -> write(canonical(value))
    }
}

fun jsonDigest(value: JSONObject): String {
    val digest = MessageDigest.getInstance("SHA-256")
    writeCanonical(value) { digest.update(it.toByteArray()) }
    // Each byte becomes two lowercase hex digits, so the result is 64 characters.
    return digest.digest().joinToString("") { "%02x".format(it) }
}

/**
 * Counts UTF-8 bytes as they are produced and throws as soon as the total passes limit, which
 * stops early on huge input; it never returns false.
 */
fun jsonFits(value: JSONObject, limit: Int): Boolean {
    var size = 0L
    writeCanonical(value) { text ->
        size += text.toByteArray().size
        require(size <= limit) { "Inventory exceeds 128 MiB." }
    }
    return true
}

/**
 * This canonical form is both what active.json holds and what envelope encrypts.
 */
fun jsonBytes(value: JSONObject): ByteArray = canonical(value).toByteArray()

fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/**
 * Fails if any element is not a JSON object.
 */
fun jsonArray(value: JSONArray): List<JSONObject> =
    (0 until value.length()).map { value.getJSONObject(it) }

class LedgerStore(
  val root: File,
  initialSettings: JSONObject = JSONObject().put("theme", "graphite"),
  val canWrite: Boolean = true,
  memory: JSONObject? = null
) {
  val isNetworkView = memory != null
  /**
   * Computed once from the in-memory payload, so snapshotIdentity stays the same for the lifetime
   * of a network view.
   */
  private val memoryIdentity = memory?.let { jsonDigest(it) }
  /**
   * Reported by info() as migrationWarning; recoverMigration sets it on failure and clears it on
   * success.
   */
  private var recoveryWarning: String? = null
  val active = File(root, "active.json")
  val backups = File(root, "Backups")
  /**
   * When set, activateProtected skips the immediate recoverMigration and leaves the scratch
   * directory for the next writable start.
   */
  var migrationFailureAfterCommit = false
  /**
   * The on-disk wrapper {storageVersion, mode, payload or envelope}; in a network view it is a
   * stub whose mode is "network".
   */
  private lateinit var state: JSONObject
  /**
   * 32-byte scrypt output; zero-filled and dropped by lock.
   */
  private var key: ByteArray? = null
  /**
   * Decrypted payload for protected stores and network views; plain stores read from state
   * instead.
   */
  private var clear: JSONObject? = null
  /**
   * When set, atomicWrite throws before writing anything.
   */
  var writeFailure = false
  /**
   * When set, atomicWrite throws after the temp file is written and verified but before the move,
   * and the finally block deletes the temp file.
   */
  var interruptBeforeCommit = false

  init {
    if (memory != null) {
      // A network view must be read-only, and its payload is validated before a copy is kept.
      require(!canWrite); validate(memory)
      state = JSONObject().put("storageVersion",1).put("mode","network"); clear = copyJson(memory)
    } else {
      require(root.isDirectory || root.mkdirs()) { "Cannot create private inventory store." }
      require(backups.isDirectory || backups.mkdir()) { "Cannot create snapshot directory." }
    if (active.exists()) {
      // Size is checked before the whole file is read; 268,435,456 bytes is 256 MiB.
      require(active.length() in 1..268_435_456) { "Stored inventory damaged or oversized." }
      state = JSONObject(active.readText()); validateState(state)
    } else {
      // A new store starts as plain version 2 with no items and an empty auth object, which
      // validate accepts.
      val p = JSONObject().put("version",2).put("items", JSONArray()).put("settings",initialSettings).put("auth", JSONObject())
      // The first write goes straight to active.json, so no snapshot is made.
      state = plainState(p); atomicWrite(active, jsonBytes(state))
    }
    // Read-only stores leave any scratch directory alone.
    if (canWrite) recoverMigration()
    // Removes leftover temp files from interrupted atomicWrite calls anywhere under root,
    // including Backups and the migration scratch directory.
    if (canWrite) root.walkTopDown().filter { it.isFile && it.name.startsWith(".pending-") }.forEach { it.delete() }
    }
  }

  /**
   * Hashes the current bytes of active.json on every call, so the value changes after each commit.
   */
  fun snapshotIdentity() = memoryIdentity ?: sha256(active.readBytes())

  val protected get() = isNetworkView || state.optString("mode") == "protected"
  /**
   * A plain store is never locked; a protected one is locked until unlock sets key; a network view
   * is locked only after lock() drops clear, and unlock refuses it.
   */
  val locked get() = if (isNetworkView) clear == null else protected && key == null

  private fun plainState(p: JSONObject) = JSONObject().put("storageVersion",1).put("mode","plain").put("payload",copyJson(p))
  private fun protectedState(e: JSONObject) = JSONObject().put("storageVersion",1).put("mode","protected").put("envelope",copyJson(e))

  /**
   * Plain payloads must also pass plaintextSafe, so a plain file holding buyer details fails at
   * load; protected state checks only the envelope shape, since its contents need the key.
   */
  private fun validateState(s: JSONObject) {
    require(s.opt("storageVersion") == 1 && s.optString("mode") in setOf("plain","protected")) { "Unsupported storage schema; original preserved." }
    if (s.getString("mode") == "plain") { validate(s.getJSONObject("payload")); plaintextSafe(s.getJSONObject("payload")) }
    else checkEnvelope(s.getJSONObject("envelope"))
  }

  private fun writable() { require(canWrite) { "Inventory is read-only." }; require(!locked) { "Unlock the inventory first." } }

  /**
   * Bytes are zero-filled before the reference is dropped, so other holders of the same array also
   * see zeros.
   */
  fun lock() {
    key?.fill(0); key = null; clear = null
  }

  /**
   * Hands back a deep copy, so a caller such as sale can edit it without touching clear or state
   * until save commits.
   */
  fun payload(): JSONObject {
    require(!locked) { "Unlock the inventory first." }
    val source = if (isNetworkView || protected) clear ?: error("Inventory unavailable")
      else state.getJSONObject("payload")
    return copyJson(source)
  }

  /**
   * A locked store returns only the two flags and no data.
   */
  fun load(): JSONObject =
    (if (locked) JSONObject().put("desktopLocked",true).put("desktopProtected",true) else payload().put("desktopProtected",protected))
      .apply { if (isNetworkView) put("wifiView", true) }

  /**
   * The candidate key replaces key only after decrypt has checked the GCM tag and validated the
   * payload; on failure it is zero-filled and the error is rethrown.
   */
  fun unlock(password: String): JSONObject {
    require(!isNetworkView) { "Refresh the desktop connection to unlock this viewing copy." }
    require(protected)
    val e = state.getJSONObject("envelope"); val candidate = derive(password, e.getJSONObject("kdf"))
    try {
      val decrypted = decrypt(e, candidate); key?.fill(0); key = candidate; clear = decrypted
      return load()
    } catch (error: Exception) {
      candidate.fill(0); throw error
    }
  }

  /**
   * History is checked against the current payload unless saleAction is set. Protected saves reuse
   * the current key and KDF parameters, and envelope picks a new nonce each time.
   */
  fun save(p: JSONObject, saleAction: Boolean = false): JSONObject {
    writable(); validate(p); if (!saleAction) unchangedHistory(payload(),p); val next = if (protected) protectedState(envelope(p,key!!,state.getJSONObject("envelope").getJSONObject("kdf")))
      else { plaintextSafe(p); plainState(p) }
    // clear changes only after commit succeeds, so a failed write leaves the unlocked view as it
    // was.
    commit(next); if (protected) clear = copyJson(p)
    // bytes is the size of the newly written active.json.
    return JSONObject().put("savedAt", Instant.now().toString()).put("count", p.getJSONArray("items").length()).put("bytes", active.length()).put("protected", protected)
  }

  /**
   * A new record ID may not carry history, and an existing record must keep identical history; if
   * that history is not empty, its status may not change either. For example, moving a sold item
   * back to "Owned" through save is rejected, and only sale may do it. Records dropped from the
   * payload are not checked.
   */
  private fun unchangedHistory(before: JSONObject, after: JSONObject) {
    val old = jsonArray(before.getJSONArray("items")).associateBy { it.getString("id") }
    jsonArray(after.getJSONArray("items")).forEach {
      val previous = old[it.getString("id")]
      val incoming = it.optJSONArray("saleHistory") ?: JSONArray()
      if (previous == null) require(incoming.length() == 0) { "Save the record before recording disposition." }
      else {
        val previousHistory = previous.optJSONArray("saleHistory") ?: JSONArray()
        require(canonical(previousHistory) == canonical(incoming)) {
          "Use the disposition action to change history/status."
        }
        if (incoming.length() > 0) require(previous.optString("status") == it.optString("status")) {
          "Use the disposition action to change history/status."
        }
      }
    }
  }

  fun sale(id: String, input: JSONObject): JSONObject {
    writable()
    val p = payload(); val rows = p.getJSONArray("items")
    val idx = (0 until rows.length()).firstOrNull { rows.getJSONObject(it).getString("id") == id } ?: error("Select a saved firearm.")
    val item = rows.getJSONObject(idx)
    // Only the five listed types can take a disposition, and input may hold only the listed keys.
    require(setOf("Pistol", "Rifle", "Shotgun", "Stripped Receiver", "Other").contains(item.optString("type")) &&
      keys(input).all { it in setOf("action", "saleDate", "buyerName", "buyerAddress", "notes", "buyerId") }) {
      "Select a saved firearm record."
    }
    val old = item.optJSONArray("saleHistory") ?: JSONArray(); val last = if (old.length() > 0) old.getJSONObject(old.length()-1) else null
    // With history, any last event other than undo means a sale is active; without history, the
    // status text decides, so an item whose status is "Sold" counts as active.
    val saleActive = if (last != null) last.getString("action") != "undo" else item.optString("status").lowercase() in setOf("sold","transferred / sold")
    val action = input.getString("action")
    // "sold" is allowed only when no sale is active; "corrected" and "undo" only when one is.
    require(action in setOf("sold", "corrected", "undo") && if (action == "sold") !saleActive else saleActive) {
      "Disposition state changed. Reopen the record."
    }
    // While a sale is active, previousStatus is carried over from the last event (default
    // "Owned"), so a chain of corrections keeps the pre-sale status. For example, Owned, then
    // sold, then corrected, then undo ends with status Owned.
    val previous = if (saleActive) (last?.optString("previousStatus", "Owned") ?: "Owned") else item.optString("status", "Owned")
    // Undo events get an empty sale date and empty buyer fields, which is what validateHistory
    // requires of them.
    val event = JSONObject().put("version",1).put("id",UUID.randomUUID().toString()).put("action",action).put("recordedAt",Instant.now().toString())
      .put("saleDate", if (action == "undo") "" else input.optString("saleDate")).put("previousStatus",previous)
    listOf("buyerName", "buyerAddress", "notes").forEach { event.put(it, if (action == "undo") "" else input.optString(it)) }
    if (action != "undo" && input.has("buyerId")) event.put("buyerId", input.getJSONObject("buyerId"))
    old.put(event); item.put("saleHistory", old).put("status", if (action != "undo") "Transferred / sold" else previous)
    // saleAction skips the history check, but validate still checks the new event and the
    // 100-event limit.
    save(p, true); return load()
  }

  fun enable(p: JSONObject, password: String): JSONObject {
    // Only a plain store can be protected; the length is counted in code points, so a surrogate
    // pair counts as one character.
    writable(); require(!protected && password.codePointCount(0,password.length) >= 12) { "Use a passphrase of at least 12 characters." }
    // Each enable gets a new salt and KDF parameters.
    validate(p); unchangedHistory(payload(),p); val kdf = newKdf(); val candidate = derive(password,kdf); return activateProtected(p, envelope(p,candidate,kdf), candidate)
  }

  /**
   * Verifies the new envelope decrypts back to the payload. It then stages protected copies of
   * every plain snapshot, plus one of the current payload, in a scratch directory with a journal.
   * Only then does it replace active.json, which is the commit point, and it moves the staged
   * files into Backups last.
   */
  private fun activateProtected(p: JSONObject, e: JSONObject, candidate: ByteArray): JSONObject {
    val kdf = e.getJSONObject("kdf")
    try {
      require(canonical(decrypt(e,candidate)) == canonical(p))
      val scratch = File(root,"ProtectionMigration"); require(!scratch.exists()) { "Finish pending snapshot migration first." }; require(scratch.mkdir())
      val targets = JSONArray()
      // Snapshots that are already protected are skipped; a snapshot that is not valid JSON throws
      // and stops the whole enable.
      snapshots().filter { JSONObject(it.readText()).optString("mode") == "plain" }.forEach {
        val old = JSONObject(it.readText()).getJSONObject("payload"); val wrapped = protectedState(envelope(old,candidate,kdf))
        require(canonical(decrypt(wrapped.getJSONObject("envelope"),candidate)) == canonical(old)); atomicWrite(File(scratch,it.name),jsonBytes(wrapped)); targets.put(it.name)
      }
      // The ISO instant's colons become dashes for a file name, and the UUID prevents clashes;
      // commit uses the same pattern, so snapshots sort by time.
      val rollback = Instant.now().toString().replace(':', '-') + "-" + UUID.randomUUID() + ".json"
      atomicWrite(File(scratch, rollback), jsonBytes(protectedState(envelope(payload(), candidate, kdf))))
      targets.put(rollback); atomicWrite(File(scratch,"journal.json"), jsonBytes(JSONObject().put("targets",targets)))
      // The journal exists before this write, so after a crash the store is either still plain
      // (and the scratch directory is deleted at start) or protected with a journal
      // recoverMigration can replay.
      atomicWrite(active,jsonBytes(protectedState(e)))
      state = protectedState(e); key?.fill(0); key = candidate; clear = copyJson(p)
      if (migrationFailureAfterCommit) recoveryWarning = "Snapshot migration pending; old plaintext may remain. Relaunch to recover." else recoverMigration()
      return info()
    } catch (e: Exception) { if (!protected) { candidate.fill(0); File(root,"ProtectionMigration").deleteRecursively() }; throw e }
  }

  /**
   * Replays the journal by copying each staged protected file into Backups under the same name,
   * replacing a plain snapshot of that name. Each copy simply overwrites, so repeating the replay
   * after a failure is harmless. The scratch directory is kept until every target has been copied.
   */
  private fun recoverMigration() {
    val scratch = File(root,"ProtectionMigration"); if (!scratch.exists()) return
    // No protected state means the migration never committed, so the staging is thrown away.
    if (!protected) { scratch.deleteRecursively(); return }
    try {
      val targets = JSONObject(File(scratch,"journal.json").readText()).getJSONArray("targets")
      for (i in 0 until targets.length()) {
        // The pattern allows no path separators, so a journal entry cannot point outside the
        // scratch or Backups directory.
        val name = targets.getString(i); require(name.matches(Regex("[A-Za-z0-9_.-]+\\.json")) && name != "journal.json")
        val bytes = File(scratch,name).readBytes(); val wrapped = JSONObject(String(bytes,Charsets.UTF_8))
        require(wrapped.optString("mode") == "protected"); validateState(wrapped); atomicWrite(File(backups,name),bytes)
      }
      scratch.deleteRecursively(); recoveryWarning = null
    } catch (e: Exception) { recoveryWarning = "Protected active inventory is usable; snapshot migration is pending. Retained plaintext copies may remain. ${e.message}" }
  }

  fun changePassword(current: String, next: String): JSONObject {
    writable(); require(protected && next.codePointCount(0,next.length) >= 12)
    // The current password is checked by decrypting with the derived key, which is zero-filled
    // whether or not that works.
    val old = derive(current,state.getJSONObject("envelope").getJSONObject("kdf")); try { decrypt(state.getJSONObject("envelope"),old) } finally { old.fill(0) }
    val kdf = newKdf(); val candidate = derive(next,kdf)
    // The new envelope is decrypted as a check and committed before the key is swapped, so any
    // failure leaves the old key in use.
    try { val nextEnvelope = envelope(payload(),candidate,kdf); val updated = decrypt(nextEnvelope,candidate); commit(protectedState(nextEnvelope)); key?.fill(0); key = candidate; clear = updated }
    catch (e: Exception) { candidate.fill(0); throw e }
    // Earlier snapshots stay under the old password; protectedBackups counts every .json snapshot
    // whatever its mode.
    return JSONObject().put("changed",true).put("oldBackupsUseOldPassword",true).put("protectedBackups", snapshots().size)
  }

  fun disable(password: String): JSONObject {
    writable(); require(protected)
    val old = derive(password,state.getJSONObject("envelope").getJSONObject("kdf")); try { decrypt(state.getJSONObject("envelope"),old) } finally { old.fill(0) }
    // plaintextSafe blocks turning protection off while buyer details are kept; after lock, a
    // plain store reads from state and is no longer locked.
    val p = payload(); plaintextSafe(p); commit(plainState(p)); lock()
    return JSONObject().put("disabled",true).put("payload",load())
  }

  fun importPlain(bytes: ByteArray): JSONObject {
    // The imported history is not compared with the current one, so an import replaces history
    // completely.
    writable(); val p = parseBackup(bytes)
    val next = if (protected) protectedState(envelope(p,key!!,state.getJSONObject("envelope").getJSONObject("kdf"))) else { plaintextSafe(p); plainState(p) }
    commit(next); if (protected) clear = p; return load()
  }

  fun restoreVault(bytes: ByteArray, password: String): JSONObject {
    writable(); require(bytes.size in 1..MAX_BYTES)
    // The vault is opened with its own KDF parameters and password.
    val e = parseImportedJson(String(bytes, Charsets.UTF_8)); checkEnvelope(e); val candidate = derive(password,e.getJSONObject("kdf"))
    try {
      val imported = decrypt(e,candidate)
      // A protected store keeps its own key and KDF, so the vault's password is not adopted; a
      // plain store becomes protected with the vault's envelope and key.
      if (protected) {
        save(imported, true)
        candidate.fill(0)
      } else activateProtected(imported,e,candidate)
      return load()
    } catch (e: Exception) { candidate.fill(0); throw e }
  }

  /**
   * Returns the stored envelope as canonical bytes; the store must be unlocked even though these
   * bytes are ciphertext.
   */
  fun vaultBytes(): ByteArray { require(protected && !locked); return jsonBytes(state.getJSONObject("envelope")) }

  fun portableBytes(shell: JSONArray): ByteArray {
    val p = payload(); plaintextSafe(p)
    require(shell.length() == 2)
    val envelope = shell.getString(0) + canonical(p).replace("<", "\\u003c") + shell.getString(1)
    return envelope.toByteArray(Charsets.UTF_8).also { require(it.size <= MAX_BYTES) }
  }

  /**
   * Newest first: the names start with an ISO timestamp, so reverse name order is reverse time
   * order; an unreadable directory gives an empty list.
   */
  fun snapshots(): List<File> = backups.listFiles()?.filter { it.isFile && it.extension == "json" }?.sortedByDescending { it.name } ?: emptyList()

  fun info() = JSONObject().put("version","0.1.0 (46)").put("dataRoot","App-private no-backup storage / 2A Ledger").put("bytes",active.length()).put("protected",protected).put("locked",locked)
    .put("protectedBackups", snapshots().size)
    .put("legacyPlaintext",JSONObject().put("database",false).put("attachments",0).put("snapshots",snapshots().count { runCatching { JSONObject(it.readText()).optString("mode") == "plain" }.getOrDefault(false) }))
    .put("migrationWarning", recoveryWarning ?: JSONObject.NULL)

  /**
   * Validates before writing, then copies the current active.json into Backups before replacing
   * it, so every commit leaves the previous version as a snapshot.
   */
  private fun commit(next: JSONObject) {
    validateState(next); val bytes = jsonBytes(next); require(bytes.size <= 268_435_456)
    if (active.exists()) atomicWrite(File(backups,Instant.now().toString().replace(':','-') + "-" + UUID.randomUUID() + ".json"), active.readBytes())
    atomicWrite(active,bytes); state = copyJson(next)
  }

  fun atomicWrite(target: File, bytes: ByteArray) {
    // The trailing separator stops a sibling directory whose name merely starts with root's name
    // from passing.
    require(target.canonicalPath.startsWith(root.canonicalPath + File.separator)) { "Path outside private store." }
    if (writeFailure) error("Controlled insufficient-storage/write failure; existing data unchanged.")
    // The temp file sits beside the target, so the move stays on one file system, which
    // ATOMIC_MOVE needs.
    val temp = File(target.parentFile,".pending-" + UUID.randomUUID())
    try {
      // sync forces the bytes to disk, and the read-back hash has to match before the target is
      // replaced.
      temp.outputStream().use { it.write(bytes); it.fd.sync() }; require(sha256(temp.readBytes()) == sha256(bytes)) { "Save read-back failed." }
      if (interruptBeforeCommit) error("Controlled interruption before atomic replacement.")
      Files.move(temp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    } finally { if (temp.exists()) temp.delete() }
  }

  companion object {
    /**
     * MAGIC plus ":1" is also the GCM associated data, binding ciphertext to this format and
     * version.
     */
    const val MAGIC = "2A_INVENTORY_PROTECTED_VAULT"
    const val MAX_BYTES = 128 * 1024 * 1024
    const val MAX_ATTACHMENT = 32 * 1024 * 1024

    /**
     * Every one of these item fields must be absent, null or a string of at most 1,000,000
     * characters.
     */
    val fields = listOf("type","manufacturer","model","caliber","color","serial","atfType","formType","status","acquiredDate","purchasePrice","currentValue","storageLocation","notes","atfControl","approvalDate","registeredManufacturer","registeredType","registeredModel","registeredCaliber","barrelLength","overallLength")
    val random = SecureRandom()
    fun randomBytes(count:Int)=ByteArray(count).also(random::nextBytes)
    fun b64(bytes:ByteArray)=Base64.getEncoder().encodeToString(bytes)
    /**
     * Re-encoding must give back the input text, so each byte sequence has exactly one accepted
     * text form.
     */
    fun unb64(text:String)=Base64.getDecoder().decode(text).also { require(b64(it) == text) { "Noncanonical or damaged attachment encoding." } }
    fun keys(obj:JSONObject)=obj.keys().asSequence().toSet()
    /**
     * Takes a data URL; photos must use one of the listed image types and documents must be PDF.
     * The text length is capped before decoding, the decoded size must be 1 byte to 32 MiB, and
     * the leading bytes must match the declared type. The remaining three image types share the
     * check at offset 4.
     */
    fun attachmentBytes(a: JSONObject, document: Boolean = false): ByteArray {
      require(a.opt("name") is String && a.getString("name").length <= 500) { "Invalid attachment name." }
      require(!a.has("label") || a.opt("label") is String && a.getString("label").length <= 500) { "Invalid attachment label." }
      val value = a.getString("data"); val comma = value.indexOf(','); require(comma > 0) { "Missing attachment bytes." }
      val prefix = value.substring(0, comma); val allowed = listOf("jpeg","png","gif","webp","bmp","avif","heic","heif").map { "data:image/$it;base64" }
      require(if (document) prefix == "data:application/pdf;base64" else prefix in allowed) { "Unsupported attachment type." }
      require(value.length <= 44_740_266L) { "Attachment exceeds 32 MiB." }
      val bytes = unb64(value.substring(comma + 1)); require(bytes.isNotEmpty() && bytes.size <= MAX_ATTACHMENT) { "Empty or oversized attachment." }
      if (document) require(bytes.take(5).toByteArray().contentEquals("%PDF-".toByteArray(Charsets.UTF_8))) { "Invalid PDF signature." } else {
        val ok = when (prefix) {
          "data:image/jpeg;base64" -> bytes.size >= 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte()
          "data:image/png;base64" -> bytes.size >= 8 && bytes.copyOfRange(0, 8).contentEquals(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A))
          "data:image/gif;base64" -> bytes.take(6).toByteArray().let { String(it, Charsets.UTF_8).startsWith("GIF8") }
          "data:image/webp;base64" -> bytes.size >= 12 && String(bytes, 0, 4, Charsets.UTF_8) == "RIFF" && String(bytes, 8, 4, Charsets.UTF_8) == "WEBP"
          "data:image/bmp;base64" -> bytes.size >= 2 && String(bytes, 0, 2, Charsets.UTF_8) == "BM"
          else -> bytes.size >= 12 && String(bytes, 4, 4, Charsets.UTF_8) == "ftyp"
        }
        require(ok) { "Invalid image signature." }
      }
      return bytes
    }
    /**
     * isNull is true for a missing key too, so only a present, non-null buyerId counts.
     */
    fun sensitive(event:JSONObject) = listOf("buyerName","buyerAddress","notes").any { event.optString(it).isNotEmpty() } || !event.isNull("buyerId")
    fun validateHistory(item:JSONObject) {
      if (item.has("saleHistory")) {
        // At most 100 events, and each event ID must be unique within the item.
        val history=item.getJSONArray("saleHistory"); require(history.length()<=100) { "Too many disposition events." }; val ids=mutableSetOf<String>()
        val allowed=setOf("version","id","action","recordedAt","saleDate","buyerName","buyerAddress","notes","buyerId","previousStatus")
        jsonArray(history).forEach { event ->
          require(keys(event).all { it in allowed } && event.opt("version") == 1 && event.opt("id") is String && event.getString("id").length in 1..200 && ids.add(event.getString("id"))) { "Invalid disposition entry." }
          // Instant.parse throws if recordedAt is not an ISO instant.
          val action=event.getString("action"); require(action in setOf("sold","corrected","undo")) { "Invalid disposition action." }; Instant.parse(event.getString("recordedAt"))
          require(listOf("saleDate","buyerName","buyerAddress","notes","previousStatus").all { event.opt(it) is String && event.getString(it).length <= 5_000 }) { "Invalid disposition details." }
          // The date must already be in the form LocalDate prints, so a month without its leading
          // zero is rejected.
          if (action != "undo") require(LocalDate.parse(event.getString("saleDate")).toString() == event.getString("saleDate")) { "Invalid sale date." }
          if (action == "undo") require(!sensitive(event)) { "Invalid undo entry." }
          if (!event.isNull("buyerId")) {
            val buyer=event.getJSONObject("buyerId")
            // Buyer ID images are limited to PNG, JPEG or WebP data URLs of at most 14,000,000
            // characters, then checked fully by attachmentBytes.
            require(keys(buyer).all { it in setOf("name","data") } && buyer.getString("data").length <= 14_000_000 &&
              listOf("data:image/png;base64,","data:image/jpeg;base64,","data:image/webp;base64,").any { buyer.getString("data").startsWith(it) }) { "Invalid buyer ID image." }
            attachmentBytes(buyer)
          }
        }
      }
    }
    fun validateRecordModel(item: JSONObject) {
      val uuid = Regex("^[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[1-5][a-fA-F0-9]{3}-[89abAB][a-fA-F0-9]{3}-[a-fA-F0-9]{12}$")
      if (item.has("atfEntries")) {
        val pairs = item.getJSONArray("atfEntries")
        require(pairs.length() <= 100) { "Invalid ATF pairing list." }
        val seen = mutableSetOf<String>()
        jsonArray(pairs).forEach { pair ->
          require(keys(pair).all { it in setOf("classification", "form") } &&
            pair.opt("classification") is String && (pair.isNull("form") || pair.opt("form") is String)) { "Invalid ATF pairing." }
          val classification = pair.getString("classification").trim()
          // "Form 4", "form1" and "4" all become "4"; pairs are then compared case-insensitively,
          // so the same classification with "Form 4" and "4" counts as a duplicate.
          val form = pair.optString("form", "").trim().replace(Regex("^(?:form\\s*)?([14])$", RegexOption.IGNORE_CASE), "$1")
          require((classification.isNotEmpty() || form.isNotEmpty()) && classification.length <= 200 && form.length <= 200 &&
            seen.add(classification.lowercase() + "\u0000" + form.lowercase())) { "Empty, duplicate or oversized ATF pairing." }
        }
      }
      // Photos without an id are allowed; those that have one need a UUID-shaped id that no other
      // photo in the item uses.
      val photoIds = mutableSetOf<String>()
      jsonArray(item.optJSONArray("photos") ?: JSONArray()).forEach { photo ->
        if (photo.has("id")) require(photo.opt("id") is String && uuid.matches(photo.getString("id")) &&
          photoIds.add(photo.getString("id"))) { "Invalid or duplicate photo ID." }
      }
      // primaryPhotoId must name one of the photo IDs just collected.
      if (item.has("primaryPhotoId")) require(item.opt("primaryPhotoId") is String &&
        uuid.matches(item.getString("primaryPhotoId")) && photoIds.contains(item.getString("primaryPhotoId"))) {
        "Invalid display photo reference."
      }
    }
    /**
     * Checks the whole payload: schema version 2, at most 10,000 items, empty auth, settings of at
     * most 20,000 bytes, unique record IDs, field types, attachments, ATF pairings, photos and
     * history, and finally a total canonical size of at most 128 MiB.
     */
    fun validate(p:JSONObject) {
      require(p.opt("version") == 2 && p.opt("encrypted") != true) { "Unsupported inventory schema." }
      val items=p.getJSONArray("items"); require(items.length()<=10_000) { "Too many records." }
      require(!p.has("auth") || p.getJSONObject("auth").length()==0) { "Security credentials cannot be imported." }
      require(p.opt("settings") is JSONObject && jsonBytes(p.getJSONObject("settings")).size <= 20_000) { "Invalid or oversized appearance settings." }
      val ids=mutableSetOf<String>(); jsonArray(items).forEach {
        require(it.opt("id") is String && it.getString("id").length in 1..200 && ids.add(it.getString("id"))) { "Missing or duplicate record ID." }
        fields.forEach { field -> require(it.isNull(field) || it.opt(field) is String && it.getString(field).length <= 1_000_000) { "Desktop fields must retain their original strings: $field" } }
        listOf("photos","documents").forEach { bucket ->
          if (!it.isNull(bucket)) jsonArray(it.getJSONArray(bucket)).forEach { attachment -> attachmentBytes(attachment, bucket == "documents") }
        }
        validateRecordModel(it); validateHistory(it)
      }
      require(jsonFits(p, MAX_BYTES)) { "Inventory exceeds 128 MiB." }
    }
    /**
     * Plain storage may hold disposition events only when none of them is sensitive.
     */
    fun plaintextSafe(p: JSONObject) { jsonArray(p.getJSONArray("items")).forEach { item -> jsonArray(item.optJSONArray("saleHistory") ?: JSONArray()).forEach {
      require(!sensitive(it)) { "Retained buyer details, ID images and notes require password protection. Use .flvault." }
    } } }
    fun checkEnvelope(e: JSONObject) {
      require(jsonBytes(e).size <= MAX_BYTES && e.getString("magic") == MAGIC && e.opt("version") == 1) { "Unsupported or oversized protected vault." }
      val kdf=e.getJSONObject("kdf"); val n=kdf.getInt("N"); val p=kdf.getInt("p")
      // N must be a power of two from 16,384 to 131,072 (n and (n-1) is 0 only for powers of two).
      // Comparing opt with the getInt value rejects numbers stored as strings, which getInt would
      // accept.
      require(kdf.getString("name") == "scrypt" && kdf.opt("N") == n && n in 16_384..131_072 && n and (n-1) == 0 && kdf.opt("r") == 8 && kdf.opt("p") == p && p in 1..4 && unb64(kdf.getString("salt")).size == 16) { "Unsupported KDF bounds." }
      val cipher=e.getJSONObject("cipher")
      require(cipher.getString("name") == "AES-256-GCM" && unb64(cipher.getString("nonce")).size == 12 && unb64(cipher.getString("tag")).size == 16 && unb64(e.getString("ciphertext")).size in 1..MAX_BYTES) { "Damaged vault envelope." }
    }
    /**
     * For N = 131,072: 131,072 × 1,024 bytes is 128 MiB, plus 32 MiB makes 160 MiB of heap.
     */
    internal fun requireKdfHeapCapacity(n: Int, maxMemory: Long) {
      // scrypt working memory (128 * r * N bytes with r = 8) plus a fixed 32 MiB margin.
      val required = n.toLong() * 128L * 8L + 32L * 1024L * 1024L
      require(maxMemory >= required) {
        "This Android app memory limit is too small for the established protected backup format " +
          "(at least ${required / (1024 * 1024)} MiB app heap required). Saved inventory is unchanged."
      }
    }
    /**
     * Password bytes must number 1 to 4,096 and are zero-filled afterwards; r is fixed at 8 and
     * the output is 32 bytes, an AES-256 key.
     */
    fun derive(password:String, k:JSONObject): ByteArray {
      val bytes=password.toByteArray(Charsets.UTF_8); try {
        require(bytes.size in 1..4096) { "A password is required (maximum 4096 UTF-8 bytes)." }
        requireKdfHeapCapacity(k.getInt("N"), Runtime.getRuntime().maxMemory())
        return SCrypt.generate(bytes,unb64(k.getString("salt")),k.getInt("N"),8,k.getInt("p"),32)
      } finally { bytes.fill(0) }
    }
    fun decrypt(e: JSONObject, key: ByteArray): JSONObject {
      // Structural errors keep their own message because they are checked outside the try.
      checkEnvelope(e)
      try {
        val cipher=e.getJSONObject("cipher"); val decrypt=Cipher.getInstance("AES/GCM/NoPadding")
        decrypt.init(Cipher.DECRYPT_MODE,SecretKeySpec(key,"AES"),GCMParameterSpec(128,unb64(cipher.getString("nonce"))))
        // The cipher expects the tag after the ciphertext, so the two stored fields are joined
        // here.
        decrypt.updateAAD("$MAGIC:1".toByteArray(Charsets.UTF_8)); val plain=decrypt.doFinal(unb64(e.getString("ciphertext")) + unb64(cipher.getString("tag")))
        // A wrong key, a bad tag and a payload that fails validation all end up as the same
        // message.
        try { val payload=JSONObject(String(plain,Charsets.UTF_8)); validate(payload); return payload } finally { plain.fill(0) }
      } catch (e: Exception) { throw IllegalArgumentException("Wrong password or damaged protected inventory.",e) }
    }
    /**
     * Uses a new random 12-byte nonce on every call, so re-encrypting with the same key never
     * reuses a nonce. The cipher output ends with the 16-byte tag, which is stored apart from the
     * ciphertext.
     */
    fun envelope(p:JSONObject,key:ByteArray,k:JSONObject): JSONObject {
      validate(p); val nonce=randomBytes(12); val encrypt=Cipher.getInstance("AES/GCM/NoPadding")
      encrypt.init(Cipher.ENCRYPT_MODE,SecretKeySpec(key,"AES"),GCMParameterSpec(128,nonce)); encrypt.updateAAD("$MAGIC:1".toByteArray(Charsets.UTF_8))
      val bytes=jsonBytes(p); val sealed=try { encrypt.doFinal(bytes) } finally { bytes.fill(0) }
      val e=JSONObject().put("magic",MAGIC).put("version",1).put("createdAt",Instant.now().toString()).put("kdf",copyJson(k))
        .put("cipher",JSONObject().put("name","AES-256-GCM").put("nonce",b64(nonce)).put("tag",b64(sealed.copyOfRange(sealed.size-16,sealed.size))))
        .put("ciphertext",b64(sealed.copyOfRange(0,sealed.size-16)))
      require(jsonBytes(e).size <= MAX_BYTES) { "Encoded protected envelope exceeds 128 MiB." }
      return e
    }
    /**
     * These parameters pass checkEnvelope and need 160 MiB of heap in derive.
     */
    fun newKdf() = JSONObject().put("name","scrypt").put("N",131072).put("r",8).put("p",1).put("maxmem",268435456).put("salt",b64(randomBytes(16)))
    /**
     * Only JSON syntax errors are turned into this message; other exceptions pass through.
     */
    fun parseImportedJson(text: String): JSONObject =
      try { JSONObject(text) } catch (_: JSONException) {
        throw IllegalArgumentException("The selected inventory file is incomplete or invalid. Saved inventory was not changed.")
      }
    fun parseBackup(bytes: ByteArray): JSONObject {
      require(bytes.size in 1..MAX_BYTES) { "Empty or oversized backup." }
      // A new decoder reports malformed UTF-8 as an error instead of replacing bytes.
      val text=Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
      // Uses the body of the first script tag whose id is inventory-data, in either quote style
      // and any case; if there is none, the whole text is parsed as JSON.
      val script=Regex("<script\\b(?=[^>]*\\bid=[\"']inventory-data[\"'])[^>]*>([\\s\\S]*?)</script>",RegexOption.IGNORE_CASE).find(text)
      val baseline=script?.groupValues?.get(1) ?: text
      return parseImportedJson(baseline).also { validate(it) }
    }
  }
}
