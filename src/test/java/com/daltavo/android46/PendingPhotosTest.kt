/*
 * Exercises PendingPhotos: the one-to-eight limit on a single add, the cap on the whole queue,
 * all-or-nothing appends and all-or-nothing receipt updates. The photo fixture is the app's own
 * PNG icon as a base64 data URL, so it passes the image check that the forged entry fails.
 */
package com.daltavo.android46

import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PendingPhotosTest {
    /**
     * JUnit builds a new instance for each test, so every test starts on an empty queue in its own
     * folder with its own key file.
     */
    private val root = Files.createTempDirectory("photos").toFile()
    private val queue = PendingPhotos(root, KeyFileCipher(File(root, "key")))
    private val snapshot = "a".repeat(64)
    private val photo = JSONObject().put("name", "a.png").put("data", "data:image/png;base64," + LedgerStore.b64(File("src/main/res/drawable/ledger_icon.png").readBytes()))
    private fun photos(count: Int) = JSONArray((1..count).map { photo })
    private fun refused(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java) { block() }.message

    @Test
    fun limitsOfOneAddAndOfTheQueue() {
        assertEquals("Choose one to eight photos.", refused { queue.append("r1", snapshot, "gallery", photos(9)) })
        assertEquals("Choose one to eight photos.", refused { queue.append("r1", snapshot, "gallery", photos(0)) })
        // 25 adds of 8 reach 200 photos, and the refused one-photo add leaves the count at 200.
        repeat(25) { queue.append("r1", snapshot, "gallery", photos(8)) }
        assertEquals("Review the photos on your computer and remove completed phone copies before adding more.",
            refused { queue.append("r1", snapshot, "camera", photos(1)) })
        assertEquals(200, queue.entries().length())
    }

    @Test
    fun appendIsAllOrNothingAndABadReceiptSavesNone() {
        val forged = JSONObject().put("name", "b.png").put("data", "data:image/png;base64," + LedgerStore.b64("not an image".toByteArray()))
        // The forged third photo fails its signature check after two good ones, yet none of the
        // three are saved.
        assertEquals("Invalid image signature.", refused { queue.append("r1", snapshot, "gallery", photos(2).put(forged)) })
        assertEquals(0, queue.entries().length())
        queue.append("r1", snapshot, "camera", photos(2))
        val ids = queue.summaries().let { list -> (0 until 2).map { list.getJSONObject(it).getString("id") } }
        // The batch holds one known status and one unknown one, so it is refused whole; the first
        // entry keeps its empty status until a batch with only the valid receipt arrives.
        refused { queue.markReceipts(JSONArray().put(JSONObject().put("id", ids[0]).put("status", "approved")).put(JSONObject().put("id", ids[1]).put("status", "lost"))) }
        assertEquals("", queue.summaries().getJSONObject(0).getString("desktopStatus"))
        queue.markReceipts(JSONArray().put(JSONObject().put("id", ids[0]).put("status", "approved")))
        assertEquals("approved", queue.summaries().getJSONObject(0).getString("desktopStatus"))
    }
}
