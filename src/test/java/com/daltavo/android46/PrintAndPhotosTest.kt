/*
 * Drives Host's print and photo calls under Robolectric and checks LedgerPdf directly. The print
 * test reads the reply's spooler text, worded the way PrintSpooler.play words its outcome, and
 * then searches the written PDF for its text strings. The photo test adds, lists, discards and
 * exports through one Host, so the queue carries over from call to call.
 */
package com.daltavo.android46

import android.os.CancellationSignal
import android.print.PageRange
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CancellationException
import java.util.zip.ZipFile
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrintAndPhotosTest {
    private val folder = Files.createTempDirectory("print").toFile()
    private val png = File("src/main/res/drawable/ledger_icon.png")
    private val jpeg = File("src/test/data/photo.jpg")

    @Test
    fun printTheInventoryThroughTheSpooler() {
        val host = Host()
        // The ATF cell shows only "4", but the PDF must carry the badge's aria-label.
        val html = "<body><header><h1>Inventory</h1></header><table><thead><tr><th>Maker</th><th>ATF</th></tr></thead><tbody>" +
            "<tr><td>Acme</td><td data-column=\"atf\"><span class=\"atf-badge\" aria-label=\"Form 4 SBR\">4</span></td></tr></tbody></table></body>"
        val pdf = File(folder, "inventory.pdf")
        val reply = host.call("print", JSONObject().put("html", html).put("name", "Inventory"), listOf(pdf))
        assertEquals(1, reply.getJSONObject("result").getInt("pages"))
        assertEquals("wrote 1 pages to $pdf", reply.getString("spooler"))
        // ISO-8859-1 maps each byte to one character, so the PDF can be searched as text, and its
        // shown strings sit in parentheses.
        val text = pdf.readText(Charsets.ISO_8859_1)
        assertTrue(text.startsWith("%PDF-") && text.contains("(Acme)") && text.contains("(Form 4 SBR)"))
    }

    @Test
    fun queueListDiscardAndExportPhotos() {
        val host = Host()
        val record = JSONObject().put("recordId", "r1")
        // put changes record in place, so the next call sends source "camera" for the same record.
        assertEquals(2, host.call("addPhotos", record.put("source", "gallery"), listOf(png, png)).getJSONObject("result").getInt("added"))
        // Two PNGs and one JPEG make three pending photos, and the camera one is listed third.
        assertEquals(3, host.call("addPhotos", record.put("source", "camera"), listOf(jpeg)).getJSONObject("result").getInt("pending"))
        val pending = host.call("pendingPhotos").getJSONArray("result")
        assertEquals("camera", pending.getJSONObject(2).getString("source"))
        assertEquals(2, host.call("discardPhoto", JSONObject().put("id", pending.getJSONObject(0).getString("id"))).getJSONArray("result").length())
        val zip = File(folder, "photos.zip")
        host.call("exportPhotos", JSONObject(), listOf(zip))
        val names = ZipFile(zip).use { file -> file.entries().toList().map { it.name } }
        // After the discard, two photos remain, plus the manifest, which is written last.
        assertEquals(3, names.size)
        assertTrue(names.any { it.endsWith(".jpg") } && names.last() == "REVIEW-MANIFEST.json")
    }

    private fun articles(count: Int) = (1..count).joinToString("", "<body>", "</body>") { "<article><h2>Record $it</h2><p>Notes $it</p></article>" }

    @Test
    fun pageRangesKeepTheFullPageCountAndCancelledWritesWriteNothing() {
        val pdf = LedgerPdf(articles(3))
        assertEquals(3, pdf.pageCount)
        val output = ByteArrayOutputStream()
        // PageRange is zero-based, so (1, 1) writes only the second of three pages: the document
        // counts one page, but its footer keeps "Page 2 of 3".
        pdf.write(output, arrayOf(PageRange(1, 1)))
        val text = output.toString(Charsets.ISO_8859_1)
        assertTrue(text.contains("/Count 1 ") && text.contains("(Record 2)") && text.contains("(Page 2 of 3)") && !text.contains("(Record 1)"))
        val cancelled = ByteArrayOutputStream()
        // A signal that is cancelled before the write starts makes the write throw without writing
        // a byte.
        assertThrows(CancellationException::class.java) { pdf.write(cancelled, cancel = CancellationSignal().apply { cancel() }) }
        assertEquals(0, cancelled.size())
        // Markup with an iframe is refused as soon as the PDF is built.
        assertEquals("Invalid print markup.", assertThrows(IllegalArgumentException::class.java) { LedgerPdf("<body><iframe></iframe></body>") }.message)
        // A body with no articles still writes a notice.
        val empty = ByteArrayOutputStream().also { LedgerPdf("<body></body>").write(it) }.toString(Charsets.ISO_8859_1)
        assertTrue(empty.contains("(No saved inventory records to print.)"))
    }
}
