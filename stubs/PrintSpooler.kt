/*
 * Android's PrintManager.print opens the print dialog and returns a PrintJob; this stub only keeps
 * the adapter for play and returns null, and a later print replaces the kept adapter.
 */
package com.daltavo.android46.stubs

import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Host stand-in for the system print spooler, which Robolectric lacks: its PrintManager.print
 * returns null and never calls the adapter. This one keeps the adapter, and play() runs it as the
 * spooler does once the user chooses "Save as PDF": onStart, onLayout on US Letter, onWrite of the
 * requested pages into a file, onFinish.
 */
@Implements(PrintManager::class)
class PrintSpooler {
    @Implementation
    protected fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        pending = documentAdapter
        return null
    }

    companion object {
        @Volatile var pending: PrintDocumentAdapter? = null

        /** Plays the waiting job into [output] and tells how it ended. */
        fun play(output: File, pages: Array<PageRange> = arrayOf(PageRange.ALL_PAGES)): String {
            val adapter = pending ?: return "nothing was sent to the printer"
            pending = null
            // Callbacks must arrive before onLayout or onWrite returns; the real spooler waits for
            // late ones, but here a late callback leaves this text.
            var outcome = "layout not answered"
            val letter = PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
                .setResolution(PrintAttributes.Resolution("pdf", "PDF", 300, 300)).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build()
            adapter.onStart()
            adapter.onLayout(null, letter, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
                override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
                    outcome = "laid out ${info.pageCount} pages"
                    ParcelFileDescriptor.open(output, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE or ParcelFileDescriptor.MODE_WRITE_ONLY).use { destination ->
                        adapter.onWrite(pages, destination, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                            override fun onWriteFinished(written: Array<PageRange>) { outcome = "wrote ${info.pageCount} pages to $output" }
                            override fun onWriteFailed(error: CharSequence?) { outcome = "write failed: $error" }
                            override fun onWriteCancelled() { outcome = "write cancelled" }
                        })
                    }
                }
                override fun onLayoutFailed(error: CharSequence?) { outcome = "layout failed: $error" }
                override fun onLayoutCancelled() { outcome = "layout cancelled" }
            }, null)
            adapter.onFinish()
            return outcome
        }
    }
}
