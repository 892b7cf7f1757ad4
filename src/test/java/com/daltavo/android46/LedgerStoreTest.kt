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
    private val root = Files.createTempDirectory("ledger").toFile()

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
        active.writeText("")
        assertThrows(IllegalArgumentException::class.java) { LedgerStore(root) }
        active.writeText("""{"storageVersion":2,"mode":"plain"}""")
        val error = assertThrows(IllegalArgumentException::class.java) { LedgerStore(root) }
        assertEquals("Unsupported storage schema; original preserved.", error.message)
        assertEquals("""{"storageVersion":2,"mode":"plain"}""", active.readText())
    }

    @Test
    fun networkViewIsReadOnlyAndMarked() {
        val view = LedgerStore(root, canWrite = false, memory = payload(record()))
        assertTrue(view.load().getBoolean("wifiView"))
        assertEquals("Inventory is read-only.", assertThrows(IllegalArgumentException::class.java) { view.save(payload()) }.message)
        view.lock()
        assertEquals(setOf("desktopLocked", "desktopProtected", "wifiView"), LedgerStore.keys(view.load()))
        assertThrows(IllegalArgumentException::class.java) { LedgerStore(root, canWrite = true, memory = payload()) }
    }
}
