/*
 * Checks LedgerStore directly on a fresh temporary folder, without the activity. The tests cover
 * reopening from disk, refusing damaged or unknown files, the read-only network view, the rules
 * that let history and status change only through sale, password protection and import checks.
 * Every refusal is an IllegalArgumentException except an unknown record id. refused() returns the
 * message so that the exact text can be compared.
 */
package com.daltavo.android46

import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LedgerStoreTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own empty root.
     */
    private val root = Files.createTempDirectory("ledger").toFile()

    /**
     * Extra pairs are put after the defaults, so they can override them, for example status set to
     * Stored.
     */
    private fun record(id: String = "r1", vararg fields: Pair<String, Any>) =
        JSONObject().put("id", id).put("type", "Rifle").put("manufacturer", "Acme").put("model", "M1").put("status", "Owned")
            .also { item -> fields.forEach { item.put(it.first, it.second) } }

    private fun payload(vararg items: JSONObject) =
        JSONObject().put("version", 2).put("items", JSONArray(items.toList())).put("settings", JSONObject().put("theme", "graphite"))

    @Test
    fun freshStoreIsPlainAndReopensWithItsSavedInventory() {
        val store = LedgerStore(root)
        assertEquals(0, store.load().getJSONArray("items").length())
        store.save(payload(record()))
        val reopened = LedgerStore(root)
        assertEquals("Acme", reopened.load().getJSONArray("items").getJSONObject(0).getString("manufacturer"))
        assertFalse(reopened.load().getBoolean("desktopProtected"))
        // The save kept the first state as a plain snapshot.
        assertEquals(1, reopened.info().getJSONObject("legacyPlaintext").getInt("snapshots"))
    }

    @Test
    fun damagedOrForeignActiveFileIsRefusedAndKept() {
        LedgerStore(root)
        val active = File(root, "active.json")
        // An empty active.json is refused as damaged.
        active.writeText("")
        assertThrows(IllegalArgumentException::class.java) { LedgerStore(root) }
        // A parsable file with an unsupported schema is refused with its own message and left byte
        // for byte.
        active.writeText("""{"storageVersion":2,"mode":"plain"}""")
        val error = assertThrows(IllegalArgumentException::class.java) { LedgerStore(root) }
        assertEquals("Unsupported storage schema; original preserved.", error.message)
        assertEquals("""{"storageVersion":2,"mode":"plain"}""", active.readText())
    }

    @Test
    fun networkViewIsReadOnlyAndMarked() {
        // A store given its contents in memory with canWrite false is marked wifiView and refuses
        // saves.
        val view = LedgerStore(root, canWrite = false, memory = payload(record()))
        assertTrue(view.load().getBoolean("wifiView"))
        assertEquals("Inventory is read-only.", assertThrows(IllegalArgumentException::class.java) { view.save(payload()) }.message)
        view.lock()
        // Once a view is locked, its load keeps only the three flags and no items.
        assertEquals(setOf("desktopLocked", "desktopProtected", "wifiView"), LedgerStore.keys(view.load()))
        // A writable store given in-memory contents is refused.
        assertThrows(IllegalArgumentException::class.java) { LedgerStore(root, canWrite = true, memory = payload()) }
    }

    private fun refused(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java) { block() }.message
    private fun sold(vararg extra: Pair<String, String>) = JSONObject().put("action", "sold").put("saleDate", "2026-03-01")
        .also { input -> extra.forEach { input.put(it.first, it.second) } }

    @Test
    fun historyAndStatusChangeOnlyThroughSale() {
        val store = LedgerStore(root)
        store.save(payload(record()))
        val item = store.sale("r1", sold()).getJSONArray("items").getJSONObject(0)
        // r2 carries r1's sale history without having gone through sale, which save refuses.
        val copied = record("r2", "saleHistory" to item.getJSONArray("saleHistory"))
        assertEquals("Save the record before recording disposition.", refused { store.save(payload(item, copied)) })
        // copyJson leaves item untouched for the next case, which removes the history instead.
        assertEquals("Use the disposition action to change history/status.", refused { store.save(payload(copyJson(item).put("status", "Owned"))) })
        item.remove("saleHistory")
        assertEquals("Use the disposition action to change history/status.", refused { store.save(payload(item)) })
    }

    /**
     * Traces the allowed order. corrected needs a prior sale, and sold cannot follow sold, but
     * corrected can. undo restores the status held before the sale, "Stored" rather than "Owned",
     * and a second undo is refused.
     */
    @Test
    fun dispositionStateMachine() {
        val store = LedgerStore(root)
        store.save(payload(record("r1", "status" to "Stored")))
        val changed = "Disposition state changed. Reopen the record."
        assertEquals(changed, refused { store.sale("r1", JSONObject().put("action", "corrected").put("saleDate", "2026-03-01")) })
        store.sale("r1", sold())
        assertEquals(changed, assertThrows(IllegalArgumentException::class.java) { store.sale("r1", sold()) }.message)
        store.sale("r1", JSONObject().put("action", "corrected").put("saleDate", "2026-03-02"))
        val undone = store.sale("r1", JSONObject().put("action", "undo")).getJSONArray("items").getJSONObject(0)
        assertEquals("Stored", undone.getString("status"))
        assertEquals(changed, refused { store.sale("r1", JSONObject().put("action", "undo")) })
        // An unknown id is an IllegalStateException, the one refusal here that is not an
        // IllegalArgumentException.
        assertEquals("Select a saved firearm.", assertThrows(IllegalStateException::class.java) { store.sale("r2", sold()) }.message)
    }

    @Test
    fun plainStoreRefusesBuyerDetailsAndLeavesTheRecord() {
        val store = LedgerStore(root)
        store.save(payload(record()))
        assertEquals("Retained buyer details, ID images and notes require password protection. Use .flvault.",
            refused { store.sale("r1", sold("buyerName" to "J. Doe")) })
        // The buyer details were refused before any change, so the record is still Owned.
        assertEquals("Owned", store.load().getJSONArray("items").getJSONObject(0).getString("status"))
    }

    @Test
    fun passphraseLengthWrongPasswordAndLockedWrites() {
        val store = LedgerStore(root)
        // "short pass" has 10 characters, under the 12 minimum. The passphrase used next has 17.
        assertEquals("Use a passphrase of at least 12 characters.", refused { store.enable(payload(record()), "short pass") })
        store.enable(payload(record()), "a long passphrase")
        store.lock()
        assertEquals("Wrong password or damaged protected inventory.", refused { store.unlock("the wrong passphrase") })
        // A wrong password leaves the store locked.
        assertTrue(store.locked)
        assertEquals("Unlock the inventory first.", refused { store.save(payload()) })
        // Reopened, the store is protected and locked, and its snapshots were sealed.
        val reopened = LedgerStore(root)
        assertTrue(reopened.locked)
        assertEquals(0, reopened.info().getJSONObject("legacyPlaintext").getInt("snapshots"))
        assertEquals("r1", reopened.unlock("a long passphrase").getJSONArray("items").getJSONObject(0).getString("id"))
    }

    @Test
    fun importRefusesEmptyOrDamagedFilesAndKeepsTheInventory() {
        val store = LedgerStore(root)
        store.save(payload(record()))
        assertEquals("Empty or oversized backup.", refused { store.importPlain(ByteArray(0)) })
        assertEquals("The selected inventory file is incomplete or invalid. Saved inventory was not changed.",
            refused { store.importPlain("""{"version":2,"items":[""".toByteArray()) })
        assertEquals("Security credentials cannot be imported.",
            refused { store.importPlain(payload().put("auth", JSONObject().put("hash", "x")).toString().toByteArray()) })
        // Each bad import is refused before anything is written, so the single saved item survives
        // all three.
        assertEquals(1, store.load().getJSONArray("items").length())
    }
}
