/*
 * Runs the inventory jobs end to end through Host, so each call passes through the bridge, the
 * worker and any system screen exactly as it would from the page. result() unwraps a reply's
 * result and turns an error reply into a thrown message, so a failing call fails the test with the
 * bridge's own text. File jobs pass the file that answers the picker or save screen.
 */
package com.daltavo.android46

import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The inventory jobs through the bridge, as the page calls them. */
@RunWith(RobolectricTestRunner::class)
class InventoryJobsTest {
    private val host = Host()
    private val folder = Files.createTempDirectory("jobs").toFile()
    private val password = "correct horse battery"

    private fun payload(vararg items: JSONObject) =
        JSONObject().put("version", 2).put("items", JSONArray(items.toList())).put("settings", JSONObject().put("theme", "graphite"))
    private val rifle = JSONObject().put("id", "r1").put("type", "Rifle").put("manufacturer", "Acme").put("status", "Owned")
    private fun result(method: String, args: JSONObject = JSONObject(), vararg files: File) =
        host.call(method, args, files.toList()).let { it.optJSONObject("result") ?: error(it.getString("error")) }
    private fun items(value: JSONObject) = value.getJSONArray("items")

    @Test
    fun saveAndRecordADisposition() {
        assertEquals(1, result("save", JSONObject().put("payload", payload(rifle))).getInt("count"))
        // A sale moves the record to "Transferred / sold".
        val sold = result("sale", JSONObject().put("id", "r1").put("input", JSONObject().put("action", "sold").put("saleDate", "2026-03-01")))
        assertEquals("Transferred / sold", items(sold).getJSONObject(0).getString("status"))
        val undone = result("sale", JSONObject().put("id", "r1").put("input", JSONObject().put("action", "undo")))
        assertEquals("Owned", items(undone).getJSONObject(0).getString("status"))
        // Undo restores "Owned" and adds a second history entry rather than removing the first.
        assertEquals(2, items(undone).getJSONObject(0).getJSONArray("saleHistory").length())
    }

    @Test
    fun protectLockUnlockChangeExportRestoreAndRemove() {
        result("enable", JSONObject().put("payload", payload(rifle)).put("password", password))
        // lock answers with the locked load, which reports desktopLocked.
        assertTrue(result("lock").getBoolean("desktopLocked"))
        assertEquals("Acme", items(result("unlock", JSONObject().put("password", password))).getJSONObject(0).getString("manufacturer"))
        val next = "another long passphrase"
        assertTrue(result("changePassword", JSONObject().put("current", password).put("next", next)).getBoolean("changed"))
        val vault = File(folder, "backup.flvault")
        // The vault file answers the save screen, so the exported bytes land in it.
        result("exportVault", JSONObject(), vault)
        assertTrue(result("disable", JSONObject().put("password", next)).getBoolean("disabled"))
        // The inventory is emptied, so r1 can only come back from the vault. The restore also
        // leaves the inventory password protected.
        result("save", JSONObject().put("payload", payload()))
        val restored = result("restoreVault", JSONObject().put("password", next), vault)
        assertEquals("r1", items(restored).getJSONObject(0).getString("id"))
        assertTrue(restored.getBoolean("desktopProtected"))
    }

    @Test
    fun exportPortableCopyReimportsAndACancelledPickerChangesNothing() {
        result("save", JSONObject().put("payload", payload(rifle)))
        val copy = File(folder, "inventory.html")
        // The shell's two strings are the page text placed before and after the inventory data.
        val shell = JSONArray().put("<!doctype html><script id=\"inventory-data\" type=\"application/json\">").put("</script>")
        result("exportPortable", JSONObject().put("shell", shell), copy)
        result("save", JSONObject().put("payload", payload()))
        // No file answers the picker, so the call fails with this message and the emptied
        // inventory stays empty.
        assertEquals("Cancelled. Nothing was changed.", host.call("importPlain").getString("error"))
        assertEquals(0, items(result("load")).length())
        assertEquals("Acme", items(result("importPlain", JSONObject(), copy)).getJSONObject(0).getString("manufacturer"))
    }
}
