/*
 * Turns ledger HTML into a paginated PDF of real, selectable text and photos. Construction checks
 * the markup, then walks the header, each article and an optional table, adding TextMark and
 * PhotoMark entries to per-page lists while the cursor y tracks the vertical position. newPage
 * starts a fresh list and resets y. Because layout is finished during construction, pageCount is
 * known before write, which draws only the requested pages, with an optional tiled watermark under
 * the marks and a footer.
 */
package com.daltavo.android46

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.CancellationSignal
import android.print.PageRange
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.exifinterface.media.ExifInterface
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import java.io.ByteArrayInputStream
import java.io.OutputStream
import java.util.concurrent.CancellationException

/** Print-text PDF, not a screenshot or flattened image. */
class LedgerPdf(
    html: String,
    val width: Int = 612,
    val height: Int = 792,
    private val watermarkBytes: ByteArray? = null,
) {
    /**
     * Init blocks and property initializers run in declaration order, so bad sizes or markup fail
     * here with IllegalArgumentException before any layout state exists.
     */
    init {
        require(width >= 300 && height >= 300)
        require(html.toByteArray(Charsets.UTF_8).size <= LedgerStore.MAX_BYTES)
        val parsed = Jsoup.parse(html)
        // Rejects the whole document if any script, iframe, object or embed element appears
        // anywhere in it.
        require(parsed.select("script,iframe,object,embed").isEmpty()) { "Invalid print markup." }
    }

    /**
     * Starts with one empty page, so pages.last() always has a page to add to; each inner list
     * keeps marks in draw order.
     */
    private val pages = mutableListOf(mutableListOf<Mark>())
    /**
     * Top of the next mark, in points; 36 is the top margin, and newPage restores it.
     */
    private var y = 36f
    /**
     * A 36-point margin on each side; the default 612 width gives 540.
     */
    private val contentWidth = width - 72
    /**
     * Lowest point content may reach, which leaves room for the footer drawn at height - 22.
     */
    private val bottom = height - 44f

    val pageCount get() = pages.size

    /**
     * Parses again because the document from the first init block is local to it.
     */
    init {
        val document = Jsoup.parse(html)
        // Only a header that is a direct child of body is used; a missing h1 falls back to a fixed
        // title.
        document.selectFirst("body > header")?.let { head ->
            text(head.selectFirst("h1")?.wholeText() ?: "2A Ledger", 22f, true, 12f)
            head.select("p").forEach { text(it.wholeText(), if (it.hasClass("muted")) 9f else 11f, spacing = 8f) }
            y += 6f
        }
        val articles = document.select("body > article")
        // Every article after the first begins on a new page.
        articles.forEachIndexed { index, article ->
            if (index > 0) newPage()
            article.children().forEach { el ->
                when (el.tagName()) {
                    "h2" -> text(el.wholeText(), 16f, true, 14f)
                    "h3" -> {
                        // Moves to a new page when less than 40 points remain, so a subheading
                        // does not sit alone at the page bottom.
                        if (y + 40 > bottom) newPage(); text(el.wholeText(), 12f, true, 10f)
                    }
                    "dl" -> el.select(".field").forEach { f ->
                        val label = f.selectFirst("dt")?.wholeText() ?: ""
                        val value = f.selectFirst("dd")?.wholeText() ?: ""
                        // Fields missing either their label or their value print nothing.
                        if (label.isNotEmpty() && value.isNotEmpty()) field(label, value)
                    }
                    "p" -> text(el.wholeText(), if (el.hasClass("end") || el.hasClass("muted")) 9f else 11f, spacing = 10f)
                    "ul" -> el.select("li").forEach { text("• ${it.wholeText()}", 10f, spacing = 6f) }
                    "figure" -> photo(el)
                }
            }
        }
        val table = document.selectFirst("body > table")
        if (table != null) {
            val names = table.select("thead th").map { it.wholeText() }
            val rows = table.select("tbody tr")
            // After the first row, a new page starts once the cursor passes 65% of the height,
            // e.g. 514.8 of 792.
            rows.forEachIndexed { rowIndex, row ->
                if (rowIndex > 0 && y > height * 0.65f) newPage()
                text("Record ${rowIndex + 1} of ${rows.size}", 14f, true, 10f)
                row.select("td").forEachIndexed { columnIndex, cell ->
                    val label = names.getOrNull(columnIndex) ?: "Inventory"
                    // An image cell is wrapped in a built figure so photo() handles it, captioned
                    // from the column header; cells beyond the header count are labelled
                    // "Inventory".
                    val img = cell.selectFirst("img")
                    if (img != null) {
                        val figure = Element("figure")
                        figure.appendElement("figcaption").text("$label — selected display photo")
                        figure.appendChild(img.clone()); photo(figure)
                    } else {
                        val value = inventoryPrintText(cell)
                        // Blank cells and the single em-dash placeholder are skipped.
                        if (value.isNotBlank() && value != "—") field(label, value)
                    }
                }
                y += 12f
            }
        }
        if (articles.isEmpty() && table == null) text("No saved inventory records to print.")
    }

    /**
     * Caps layout at 2000 pages and throws IllegalArgumentException past that.
     */
    private fun newPage() { require(pages.size < 2000) { "Print output exceeds the safe mobile page limit; inventory is unchanged." }; pages.add(mutableListOf()); y = 36f }
    /**
     * Lays out the remaining text at y. If it is taller than the space left, it places the lines
     * whose bottoms fit, cuts the string after the last of them and continues on a new page. For
     * example, with 30 points left and line bottoms of 17 and 34, one line stays and the rest
     * moves on. If no line fits, it changes page and retries.
     */
    private fun text(value: String, size: Float = 11f, bold: Boolean = false, spacing: Float = 8f) {
        if (value.isEmpty()) return
        var remaining = value
        while (remaining.isNotEmpty()) {
            val mark = TextMark(remaining, 36f, y, contentWidth, size, bold)
            val available = bottom - y
            if (mark.layout.height > available) {
                val visibleLines = (0 until mark.layout.lineCount).takeWhile { mark.layout.getLineBottom(it) <= available }
                if (visibleLines.isEmpty()) { newPage(); continue }
                // Character offset just past the last line that fits.
                val cut = mark.layout.getLineEnd(visibleLines.size - 1)
                pages.last().add(TextMark(remaining.substring(0, cut), 36f, y, contentWidth, size, bold))
                remaining = remaining.substring(cut)
                newPage()
            } else { pages.last().add(mark); y += mark.layout.height + spacing; remaining = "" }
        }
    }
    private fun field(label: String, value: String) {
        // Builds throwaway marks only to measure the label and value together, plus 12 points of
        // spacing.
        val combined = TextMark(label, 36f, y, contentWidth, 9.5f, true).layout.height + TextMark(value, 36f, y, contentWidth, 11f).layout.height + 12
        // Breaks only when the pair does not fit here but would fit on a fresh page. A field
        // taller than a page is left for text() to split.
        if (combined > bottom - y && combined < bottom - 36) newPage()
        text(label, 9.5f, true, 2f); text(value, 11f, spacing = 10f)
    }
    private fun photo(figure: Element) {
        val img = figure.selectFirst("img") ?: return
        val source = img.attr("src"); val caption = figure.selectFirst("figcaption")?.wholeText() ?: "Photo"
        require(source.startsWith("data:image/"))
        LedgerStore.attachmentBytes(JSONObject().put("name", caption.take(500)).put("data", source))
        val title = TextMark(caption, 36f, y, contentWidth, 10f, true)
        // Image box height is the smaller of 230 and 32% of the page; for 792 that is 230, since
        // 0.32 × 792 = 253.44.
        val renderedHeight = minOf(230f, height * 0.32f)
        // Keeps the caption and image on the same page.
        if (title.layout.height + renderedHeight + 20 > bottom - y) newPage()
        text(caption, 10f, true, 6f); pages.last().add(PhotoMark(source, caption, y, contentWidth, renderedHeight)); y += renderedHeight + 18f
    }

    fun write(output: OutputStream, ranges: Array<PageRange> = arrayOf(PageRange.ALL_PAGES), cancel: CancellationSignal? = null) {
        // Decoded once per write; undecodable bytes abort with IllegalStateException.
        val watermark = watermarkBytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) ?: throw IllegalStateException("Print outline is unavailable.") }
        val document = PdfDocument()
        // Alpha 39 of 255 draws the watermark at about 15% opacity.
        val watermarkPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { alpha = 39 }
        try {
            // Counts emitted pages; logical is the 0-based index into pages that the ranges are
            // matched against.
            var physical = 0
            pages.forEachIndexed { logical, marks ->
                val pageNumber = logical + 1
                // PageRange bounds are 0-based and inclusive.
                if (ranges.any { it.start <= logical && logical <= it.end }) {
                    if (cancel?.isCanceled == true) throw CancellationException("Printing cancelled")
                    val pageInfo = PdfDocument.PageInfo.Builder(width, height, physical++).create()
                    val page = document.startPage(pageInfo); val canvas = page.canvas
                    canvas.drawColor(Color.WHITE)
                    watermark?.let { source ->
                        val size = 75.6f
                        // Tiles a 7 × 6 grid in inches × 72, with odd rows shifted right by 0.95
                        // inch. Column -1 gives left = (0.2 - 1.9) × 72 = -122.4, so the edge
                        // tiles are partly cut off.
                        for (row in 0..6) for (column in -1..4) {
                            val left = (0.2f + column * 1.9f + if (row % 2 == 1) .95f else 0f) * 72f
                            val top = (0.25f + row * 1.55f) * 72f
                            canvas.drawBitmap(source, null, RectF(left, top, left + size, top + size), watermarkPaint)
                        }
                    }
                    marks.forEach { mark ->
                        if (cancel?.isCanceled == true) throw CancellationException("Printing cancelled")
                        mark.draw(canvas)
                    }
                    val footer = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 9f; color = Color.DKGRAY; typeface = Typeface.create("sans-serif", Typeface.NORMAL) }
                    // Uses the logical number and the full page total, so printing only page 3
                    // still reads "Page 3 of N".
                    val text = "Page $pageNumber of ${pages.size}"
                    canvas.drawText(text, (width - footer.measureText(text)) / 2, height - 22f, footer)
                    document.finishPage(page)
                }
            }
            // A final check so a cancel during the last page stops before any bytes are written.
            if (cancel?.isCanceled == true) throw CancellationException("Printing cancelled")
            document.writeTo(output); output.flush()
        } finally {
            // Runs on success, cancellation or failure.
            document.close(); watermark?.recycle()
        }
    }

    private fun interface Mark { fun draw(canvas: Canvas) }
    /**
     * The StaticLayout is built in the constructor, so creating a mark also measures it;
     * layout.height is what text() and field() use for placement.
     */
    private class TextMark(val text: String, val x: Float, val y: Float, val maxWidth: Int, val size: Float, val bold: Boolean = false, val color: Int = Color.rgb(24, 35, 48)) : Mark {
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = size; this.color = color; typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL) }
        val layout: StaticLayout = StaticLayout.Builder.obtain(text, 0, text.length, paint, maxWidth).setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false).setLineSpacing(3f, 1f).build()
        override fun draw(canvas: Canvas) { canvas.save(); canvas.translate(x, y); layout.draw(canvas); canvas.restore() }
    }
    /**
     * Holds the data URI and decodes it only when drawn, once per write.
     */
    private class PhotoMark(val data: String, val caption: String, val top: Float, val width: Int, val imageHeight: Float) : Mark {
        override fun draw(canvas: Canvas) {
            // The first decode reads only the dimensions, used to choose a sample size.
            val bytes = LedgerStore.unb64(data.substringAfter(',')); val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }; BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            // Picks the smallest power of two that brings the longer side to 2200 or less with
            // integer division; for 5000, 2 gives 2500 and 4 gives 1250, so 4.
            val sample = generateSequence(1) { it * 2 }.first { maxOf(bounds.outWidth, bounds.outHeight) / it <= 2200 }
            // If decoding fails, a caption line is drawn in place of the image.
            val source = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
                ?: run { TextMark("Preview unavailable. Original photo remains attached: $caption", 36f, top, width, 11f).draw(canvas); return }
            // Unreadable EXIF data is treated as normal orientation.
            val orientation = runCatching { ExifInterface(ByteArrayInputStream(bytes)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
            val matrix = Matrix().apply { when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(-90f)
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f, 1f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> setScale(1f, -1f)
                ExifInterface.ORIENTATION_TRANSPOSE -> { setRotate(90f); postScale(-1f, 1f) }
                ExifInterface.ORIENTATION_TRANSVERSE -> { setRotate(-90f); postScale(-1f, 1f) }
            } }
            // A new rotated or flipped copy is made only when the orientation is not normal.
            val bitmap = if (orientation == ExifInterface.ORIENTATION_NORMAL) source else Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
            // Fits the image inside the width × imageHeight box, keeping its aspect ratio. A 1000
            // × 2000 image in 540 × 230 scales by min(0.54, 0.115) = 0.115 to 115 × 230, centred
            // at left = 36 + (540 - 115) / 2 = 248.5.
            val scale = minOf(width.toFloat() / bitmap.width, imageHeight / bitmap.height)
            val drawWidth = bitmap.width * scale; val drawHeight = bitmap.height * scale
            val left = 36f + (width - drawWidth) / 2f
            canvas.drawBitmap(bitmap, null, RectF(left, top, left + drawWidth, top + drawHeight), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
            // Frees the rotated copy only when it is a separate bitmap, then frees the decoded
            // source.
            if (bitmap !== source) bitmap.recycle()
            source.recycle()
        }
    }
}

/**
 * For cells whose data-column is "atf", an explicit data-print-value comes first. Then each
 * .atf-badge label is used, its aria-label or its text when that is blank, joined with "; ". Every
 * other cell, or an atf cell with neither, returns its whole text.
 */
fun inventoryPrintText(cell: Element): String {
    if (cell.attr("data-column") == "atf") {
        if (cell.hasAttr("data-print-value")) return cell.attr("data-print-value")
        val labels = cell.select(".atf-badge").map { it.attr("aria-label").ifBlank { it.wholeText() } }
        if (labels.isNotEmpty()) return labels.joinToString("; ")
    }
    return cell.wholeText()
}
