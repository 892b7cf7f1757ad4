/*
 * Runs as plain JUnit on one temporary folder and key file per test instance. The trial tests set
 * the time through wall and build a fresh TrialAccess for every check, so each check reads what
 * the previous one stored. The offline tests share one WifiOfflineStore, and their inventory holds
 * one photo that names its attachment through companionFile.
 */
package com.daltavo.android46

import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** TrialAccess, WifiOfflineStore and WifiCompanion's address checks. */
class WifiRulesTest {
    private val root = Files.createTempDirectory("wifi").toFile()
    private val cipher = KeyFileCipher(File(root, "queue.key"))
    private fun refused(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java) { block() }.message

    private val start = Instant.parse("2026-12-01T00:00:00Z").toEpochMilli()
    private var wall = start
    /**
     * The first lambda reads wall at each call, and the last argument is fixed at 0L.
     */
    private fun trial() = TrialAccess(File(root, "trial"), cipher, { wall }, { 0L })
    /**
     * serverTime is always start, and a missing deadline or upgrade is written as JSON null.
     */
    private fun policy(deadline: Instant?, upgradedFrom: Instant? = null) = JSONObject().put("version", 1)
        .put("trialExpiresAt", deadline?.toString() ?: JSONObject.NULL).put("serverTime", Instant.ofEpochMilli(start).toString())
        .put("upgradedFromTrial", upgradedFrom?.toString() ?: JSONObject.NULL)

    @Test
    fun trialDeadlineIsKeptUntilAnUpgradeNamesIt() {
        val deadline = Instant.ofEpochMilli(start).plusSeconds(15 * 86_400)
        trial().accept("desk", policy(deadline))
        val changed = "The trial deadline changed without an authenticated permanent upgrade."
        // A deadline moved one day later is refused, and so is clearing the deadline with an
        // upgrade that names a deadline one second off.
        assertEquals(changed, refused { trial().accept("desk", policy(deadline.plusSeconds(86_400))) })
        assertEquals(changed, refused { trial().accept("desk", policy(null, deadline.plusSeconds(1))) })
        // The deadline instant itself already counts as expired.
        wall = deadline.toEpochMilli()
        assertTrue(trial().expired("desk"))
        // An upgrade that names the stored deadline exactly is accepted, and it ends the expiry
        // even though the clock is past the deadline.
        trial().accept("desk", policy(null, deadline))
        assertFalse(trial().expired("desk"))
    }

    @Test
    fun settingTheClockBackDoesNotReopenAnEndedTrial() {
        val deadline = Instant.ofEpochMilli(start).plusSeconds(3_600)
        trial().accept("desk", policy(deadline))
        // Two hours on, past the one-hour deadline, the trial has ended. Setting the clock back to
        // start keeps it ended, while another desktop id has no trial.
        wall = start + 7_200_000
        assertTrue(trial().expired("desk"))
        wall = start
        assertTrue(trial().expired("desk"))
        assertFalse(trial().expired("other desk"))
    }

    private val offline = WifiOfflineStore(File(root, "offline"), cipher)
    private val data = "data:image/png;base64," + LedgerStore.b64(File("src/main/res/drawable/ledger_icon.png").readBytes())
    /**
     * The hash covers the bytes of the whole data URL string, not the decoded image.
     */
    private val meta = JSONObject().put("id", "c".repeat(64)).put("sha256", sha256(data.toByteArray()))
    private fun inventory(model: String) = JSONObject().put("version", 2).put("settings", JSONObject()).put("items", JSONArray().put(
        JSONObject().put("id", "r1").put("model", model).put("photos", JSONArray().put(JSONObject().put("name", "a.png").put("data", data).put("companionFile", meta)))))

    @Test
    fun offlineCopyFallsBackToThePreviousOne() {
        offline.save("desk", "Desk", "1", inventory("first"))
        offline.save("desk", "Desk", "2", inventory("second"))
        val current = root.resolve("offline").walkTopDown().first { it.name == "inventory.enc" }
        // Changing one byte of the sealed current copy stops it from opening, so snapshot returns
        // the earlier save.
        current.writeBytes(current.readBytes().also { it[40] = (it[40] + 1).toByte() })
        assertEquals("first", offline.snapshot("desk")!!.getJSONObject("payload").getJSONArray("items").getJSONObject(0).getString("model"))
        assertNull(offline.snapshot("other"))
    }

    @Test
    fun attachmentsAreCheckedAgainstTheirReferences() {
        val payload = inventory("first")
        // references collects the companionFile metas from the payload's photos.
        assertEquals(listOf(meta.getString("id")), WifiOfflineStore.references(payload).map { it.getString("id") })
        // next gives the first reference that has no saved attachment.
        assertEquals(meta.toString(), offline.next("desk", payload).toString())
        // Replacing the last four base64 characters changes the data, so its hash no longer
        // matches meta.
        val forged = JSONObject().put("name", "a.png").put("data", data.dropLast(4) + "AAAA")
        assertEquals("The original attachment did not verify.", refused { offline.saveAttachment("desk", meta, forged) })
        offline.saveAttachment("desk", meta, JSONObject().put("name", "a.png").put("data", data))
        assertEquals(data, offline.attachment("desk", meta)!!.getString("data"))
        // Once the attachment is saved, none is missing: next is null, status reports complete,
        // and another desktop has none ready.
        assertNull(offline.next("desk", payload))
        val envelope = JSONObject().put("savedAt", "now").put("payload", payload)
        assertTrue(offline.status("desk", envelope).getBoolean("complete"))
        assertEquals(0, offline.status("other", envelope).getInt("ready"))
    }

    @Test
    fun desktopAddressesMustBePrivateIPv4WithAPort() {
        assertEquals(listOf(true, true, true, true, false, false, false, false),
            listOf("10.0.0.1", "172.16.5.4", "192.168.1.10", "169.254.0.9", "172.32.0.1", "8.8.8.8", "10.0.0.256", "10.0.0").map(WifiCompanion::privateIP))
        val wifi = WifiCompanion(File(root, "companion"), cipher)
        // A missing port gives IllegalArgumentException, a port that is not a number gives
        // IllegalStateException, and a public address gives the private-address message.
        assertEquals("Use the desktop address in the form 192.168.1.10:12345.", refused { wifi.begin("desktop", "Phone") })
        assertEquals("Invalid desktop port.", assertThrows(IllegalStateException::class.java) { wifi.begin("10.0.0.1:port", "Phone") }.message)
        assertEquals("Enter the private desktop address shown in Phone / tablet.", refused { wifi.begin("8.8.8.8:443", "Phone") })
        // A stored desktop on a public address is refused when the app starts.
        val peer = JSONObject().put("hostId", UUID.randomUUID().toString()).put("deviceId", UUID.randomUUID().toString())
            .put("token", "").put("fingerprint", "").put("address", "8.8.8.8").put("port", 443)
        // The record is sealed with the same key, so it opens, and the refusal comes from its
        // public address.
        File(root, "companion/wifi-connection.enc").writeBytes(cipher.seal(jsonBytes(peer)))
        refused { WifiCompanion(File(root, "companion"), cipher) }
    }
}
