/*
 * Unlike Android's PdfDocument, which throws when a page is started before the previous one is
 * finished or when a page other than the current one is finished, this stub checks neither.
 */
package com.daltavo.android46.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Host stand-in for the PDF renderer, which Robolectric lacks (its PdfDocument has no
 * implementation: startPage throws "document is closed!"). Each finished page becomes one PDF page
 * at its size, holding the text drawn on its canvas (Robolectric's canvas records drawn text) as
 * lines in drawing order, in Helvetica (11 pt where a layout's working paint gives no size). Images
 * and shapes are not kept.
 */
@Implements(PdfDocument::class)
class PdfRenderer {
    private class Line(val text: String, val size: Float)
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, List<Line>>>()
    private var closed = false

    /** Replaces the real constructor, whose native document never opens here. */
    @Implementation
    protected fun __constructor__() {}

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        val page = PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
        page.isAccessible = true
        // A page-sized bitmap gives the canvas the clip in which layouts look for lines to draw.
        return page.newInstance(Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)), info)
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        val canvas = shadowOf(page.canvas)
        pages += page.info to (0 until canvas.textHistoryCount).map { canvas.getDrawnTextEvent(it).let { event -> Line(event.text, event.paint.textSize.takeIf { it > 0f } ?: 11f) } }
    }

    @Implementation
    protected fun getPages(): List<PdfDocument.PageInfo> = pages.map { it.first }

    @Implementation
    protected fun close() { closed = true }

    @Implementation
    protected fun writeTo(output: OutputStream) {
        check(!closed) { "document is closed!" }
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun add(body: ByteArray) {
            offsets += pdf.size()
            pdf.write("${offsets.size} 0 obj\n".toByteArray() + body + "\nendobj\n".toByteArray())
        }
        pdf.write("%PDF-1.4\n".toByteArray())
        add("<< /Type /Catalog /Pages 2 0 R >>".toByteArray())
        add("<< /Type /Pages /Count ${pages.size} /Kids [${pages.indices.joinToString(" ") { "${4 + 2 * it} 0 R" }}] >>".toByteArray())
        add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>".toByteArray())
        pages.forEachIndexed { index, (info, lines) ->
            // Lines go down from the top margin, squeezed together when they would pass the bottom.
            val squeeze = minOf(1f, (info.pageHeight - 72f) / lines.sumOf { it.size * 1.3 }.toFloat().coerceAtLeast(1f))
            var y = info.pageHeight - 36f
            val content = ByteArrayOutputStream()
            lines.forEach { line ->
                y -= line.size * 1.3f * squeeze
                val text = line.text.replace(Regex("[\\x00-\\x1f]"), " ").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
                content.write("BT /F1 ${line.size} Tf 36 $y Td (".toByteArray() + text.toByteArray(charset("windows-1252")) + ") Tj ET\n".toByteArray())
            }
            add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${info.pageWidth} ${info.pageHeight}] /Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + 2 * index} 0 R >>".toByteArray())
            add("<< /Length ${content.size()} >>\nstream\n".toByteArray() + content.toByteArray() + "\nendstream".toByteArray())
        }
        val xref = pdf.size()
        pdf.write(("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n" + offsets.joinToString("") { "%010d 00000 n \n".format(it) } +
            "trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n").toByteArray())
        output.write(pdf.toByteArray())
    }
}
