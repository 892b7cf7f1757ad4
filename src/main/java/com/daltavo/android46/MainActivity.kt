/*
 * Hosts a bundled web page in a WebView and answers its calls through a JavaScript bridge. Each
 * call is checked against the current session and id, run in order on one worker thread by call(),
 * and its reply is evaluated back into the page on the main thread. A call that needs a system
 * screen blocks the worker in screen() until onActivityResult completes the waiting future. The
 * store field starts as the local ledger, and refresh swaps it for a read-only view of the desktop
 * inventory. While paired and in the foreground, a retry loop repeats refresh, attachment fetch
 * and photo submission every 30 seconds.
 */
package com.daltavo.android46

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceResponse
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.webkit.WebViewAssetLoader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URLConnection
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity() {
    lateinit var shield: TextView
    lateinit var web: KeyAwareWebView
    /**
     * The worker reads and replaces it in call and refresh. Volatile, so any thread reading it
     * sees the last assignment.
     */
    @Volatile lateinit var store: LedgerStore
    val main = Handler(Looper.getMainLooper())
    /**
     * A single thread, so bridge calls and retry rounds run one after another and never touch the
     * stores at the same time.
     */
    val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Each bridge call carries a session value. Calls and replies whose session differs from this
     * one are dropped.
     */
    @Volatile var session = ""
    /**
     * Holds the ids already accepted in this activity; add() returning false marks a repeat. It is
     * a concurrent set because bridge methods run off the main thread.
     */
    val requestedIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    var secureBridge = false
    val canView get() = !trialEnded()
    var background = false
    var initialized = false
    lateinit var wifi: WifiCompanion
    private lateinit var photos: PendingPhotos
    private lateinit var offline: WifiOfflineStore
    private lateinit var local: LedgerStore
    /**
     * The future that screen() waits on. It is set before the screen starts, so onActivityResult
     * can always find it.
     */
    @Volatile private var answer: CompletableFuture<Intent?>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // One cipher, with its key file in noBackupFilesDir, serves the Wi-Fi, offline and photo
        // stores, so all three depend on that one key.
        val cipher = KeyFileCipher(File(noBackupFilesDir, "queue.key"))
        wifi = WifiCompanion(File(noBackupFilesDir, "wifi"), cipher, applicationContext)
        offline = WifiOfflineStore(File(noBackupFilesDir, "offline"), cipher)
        photos = PendingPhotos(File(noBackupFilesDir, "photos"), cipher)
        local = LedgerStore(File(noBackupFilesDir, "2A Ledger"))
        store = local
        // Added over the web view, so it hides the page until onResume lifts it once the page has
        // made a call and the trial still allows viewing.
        shield = TextView(this).apply {
            text = "2A Ledger"; gravity = Gravity.CENTER; textSize = 18f
            setTextColor(Color.WHITE); setBackgroundColor(Color.rgb(24, 35, 48)); setPadding(48, 48, 48, 48)
        }
        web = KeyAwareWebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.allowFileAccess = false
        web.settings.allowContentAccess = false
        // Serves the app's assets under the /assets/ path of the asset loader's host, which is
        // where INDEX points.
        val loader = WebViewAssetLoader.Builder().addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this)).build()
        web.webViewClient = ConfigureWebClient(loader, this)
        web.addJavascriptInterface(Bridge(), "LedgerAndroid")
        secureBridge = true
        setContentView(FrameLayout(this).apply { addView(web); addView(shield) })
        initialized = true
        // The page is loaded only after the bridge is added, so it finds LedgerAndroid on its
        // first run.
        web.loadUrl(INDEX)
        main.post(TrialCheckTask(this))
    }

    override fun onPause() {
        super.onPause()
        background = true
        // The shield covers the page whenever the activity is paused. The retry loop stops until
        // onResume.
        shield.visibility = View.VISIBLE
        main.removeCallbacks(retry)
    }

    override fun onResume() {
        super.onResume()
        background = false
        // The page has started once a call of the current session came in.
        if (canView && requestedIds.isNotEmpty()) shield.visibility = View.GONE
        main.removeCallbacks(retry)
        // Removing the callback first keeps a single pending retry even if onResume runs twice.
        // The first round runs 30 seconds later.
        main.postDelayed(retry, RETRY_MS)
    }

    override fun onDestroy() {
        main.removeCallbacksAndMessages(null)
        // shutdownNow interrupts the worker, so a call blocked in screen() ends with an exception
        // instead of waiting. Its reply is then dropped because the activity is destroyed.
        worker.shutdownNow()
        wifi.cancelTransfer(); wifi.cancelPairing()
        web.destroy()
        super.onDestroy()
    }

    fun trialEnded() = wifi.trialAccess.expired(wifi.hostId)

    /**
     * An empty 403 body. MainActivityTest expects this status for every URL other than the bundled
     * page.
     */
    fun blocked() = WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", emptyMap(), ByteArrayInputStream(ByteArray(0)))

    fun cancelFromEscape(event: KeyEvent) {
        wifi.cancelTransfer(); wifi.cancelPairing()
        web.evaluateJavascript("window.ledgerCancel()", null)
    }

    fun desktopShortcut(event: KeyEvent): Boolean {
        // Only Ctrl+P is handled. The page is told once, on the first key-down, and true is
        // returned for the up and repeat events too, so nothing else acts on them.
        if (event.keyCode != KeyEvent.KEYCODE_P || !event.isCtrlPressed) return false
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) web.evaluateJavascript("window.ledgerShortcut(\"print\")", null)
        return true
    }

    /**
     * Maps a bridge method to its work on the worker thread. The value returned becomes the
     * reply's result, and any exception becomes its error. lock answers with a fresh load, forget
     * drops back to the local store before loading, and an unknown name throws.
     */
    private fun call(method: String, args: JSONObject): Any? = when (method) {
        "load" -> store.load()
        "info" -> store.info()
        "save" -> store.save(args.getJSONObject("payload"))
        "sale" -> store.sale(args.getString("id"), args.getJSONObject("input"))
        "enable" -> store.enable(args.getJSONObject("payload"), args.getString("password"))
        "unlock" -> store.unlock(args.getString("password"))
        "lock" -> { store.lock(); store.load() }
        "changePassword" -> store.changePassword(args.getString("current"), args.getString("next"))
        "disable" -> store.disable(args.getString("password"))
        "importPlain" -> store.importPlain(read(pickFile()))
        "restoreVault" -> store.restoreVault(read(pickFile()), args.getString("password"))
        "exportVault" -> export("2A-Ledger-${LocalDate.now()}.flvault", "application/octet-stream", store.vaultBytes())
        "exportPortable" -> export("2A-Ledger-${LocalDate.now()}.html", "text/html", store.portableBytes(args.getJSONArray("shell")))
        "print" -> print(args.getString("html"), args.getString("name"))
        "addPhotos" -> addPhotos(args.getString("recordId"), args.getString("source"))
        "pendingPhotos" -> photos.summaries()
        "discardPhoto" -> { photos.discard(args.getString("id")); photos.summaries() }
        "exportPhotos" -> export("2A-Ledger-photos-${LocalDate.now()}.zip", "application/zip", photos.exportZIP())
        "wifiStatus" -> wifiStatus()
        "discover" -> wifi.discover(this)
        "pair" -> wifi.begin(args.getString("address"), args.getString("name"))
        "confirmPairing" -> wifi.confirm()
        "cancelPairing" -> { wifi.cancelPairing(); wifiStatus() }
        "forget" -> { wifi.forget(); store = local; store.load() }
        "refresh" -> refresh()
        "attachment" -> attachment(args.getJSONObject("meta"))
        "submitPhotos" -> submit()
        else -> error("Unknown request: $method")
    }

    /**
     * Opens a system screen from the worker and waits for its answer, so one screen is open at a
     * time. A screen the user leaves ends the call with a message and changes nothing.
     */
    private fun screen(intent: Intent): Intent {
        // The future is stored before the screen is posted, so a result that arrives can always be
        // matched to it.
        val pending = CompletableFuture<Intent?>().also { answer = it }
        main.post { startActivityForResult(intent, SCREEN) }
        // This must run off the main thread, since the main thread delivers the result that get()
        // waits for. A cancelled screen completes with null, which becomes this error.
        return pending.get() ?: error("Cancelled. Nothing was changed.")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // RESULT_OK without data still counts as success, as an empty Intent. This is how the
        // camera's answer gets through, since its image is written to the output URI.
        if (requestCode == SCREEN) answer?.complete(if (resultCode == RESULT_OK) data ?: Intent() else null)
    }

    private fun pickFile() = screen(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")).data!!

    private fun read(uri: Uri) = contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    private fun export(name: String, type: String, bytes: ByteArray): JSONObject {
        val uri = screen(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type).putExtra(Intent.EXTRA_TITLE, name)).data!!
        // Mode "wt" truncates the chosen file, so no old bytes remain past the new end.
        contentResolver.openOutputStream(uri, "wt")!!.use { it.write(bytes) }
        return JSONObject().put("exported", true).put("bytes", bytes.size)
    }

    /** The markup is laid out once here, so its errors reach the page before the print dialog opens. */
    private fun print(html: String, name: String): JSONObject {
        val watermark = resources.openRawResource(R.drawable.ledger_icon).use { it.readBytes() }
        // Laid out at the default size only to count pages and raise errors on the worker. The
        // dialog lays the document out again for the chosen paper.
        val pages = LedgerPdf(html).pageCount
        // The dialog is started on the main thread, and the reply returns without waiting for it.
        main.post { (getSystemService(PRINT_SERVICE) as PrintManager).print(name, PrintAdapter(html, name, watermark), null) }
        return JSONObject().put("name", name).put("pages", pages)
    }

    /**
     * Lays out a new LedgerPdf for each paper size the dialog picks, and writes the latest layout
     * when asked.
     */
    private class PrintAdapter(val html: String, val name: String, val watermark: ByteArray) : PrintDocumentAdapter() {
        private var pdf: LedgerPdf? = null

        override fun onLayout(old: PrintAttributes?, attributes: PrintAttributes, cancel: CancellationSignal?, callback: LayoutResultCallback, extras: Bundle?) {
            if (cancel?.isCanceled == true) return callback.onLayoutCancelled()
            try {
                // Media sizes are in mils (1/1000 inch), PDF pages in points (1/72 inch).
                val media = attributes.mediaSize ?: PrintAttributes.MediaSize.NA_LETTER
                // Multiplying before dividing keeps integer precision. Letter, 8500 by 11000 mils,
                // gives 612 by 792 points. A4, 8267 mils wide, gives 595.
                val next = LedgerPdf(html, media.widthMils * 72 / 1000, media.heightMils * 72 / 1000, watermark)
                // Kept for onWrite, which writes whichever layout finished last.
                pdf = next
                // true reports that the layout changed, so the framework asks for a fresh write.
                callback.onLayoutFinished(PrintDocumentInfo.Builder(name).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(next.pageCount).build(), true)
            } catch (e: Exception) { callback.onLayoutFailed(e.message) }
        }

        override fun onWrite(pages: Array<PageRange>, destination: ParcelFileDescriptor, cancel: CancellationSignal?, callback: WriteResultCallback) {
            try {
                // The cancel signal is passed to LedgerPdf. A CancellationException from it
                // reports the job as cancelled rather than failed.
                pdf!!.write(FileOutputStream(destination.fileDescriptor), pages, cancel)
                callback.onWriteFinished(pages)
            } catch (e: CancellationException) { callback.onWriteCancelled() } catch (e: Exception) { callback.onWriteFailed(e.message) }
        }
    }

    private fun addPhotos(recordId: String, source: String): JSONObject {
        // A unique file for each call for the camera to fill. It is deleted in the finally block
        // on every path, including gallery picks and cancelled screens.
        val shot = File(cacheDir, "camera/${UUID.randomUUID()}.jpg")
        try {
            val uris = if (source == "camera") {
                shot.parentFile!!.mkdirs()
                // The camera app gets a FileProvider content URI under the authority
                // APPLICATION_ID.files and permission to write to it. Its result Intent is
                // ignored, and the image is read back from this URI.
                val output = FileProvider.getUriForFile(this, BuildConfig.APPLICATION_ID + ".files", shot)
                screen(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
                listOf(output)
            } else {
                val chosen = screen(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))
                // A multi-select answer lists its images in clipData, and a single pick comes only
                // in data. With neither, the list is empty.
                chosen.clipData?.let { clip -> (0 until clip.itemCount).map { clip.getItemAt(it).uri } } ?: listOfNotNull(chosen.data)
            }
            val images = JSONArray(uris.map { uri ->
                val bytes = read(uri)
                // The provider's type is used only when it is an image type. Otherwise the bytes
                // are sniffed, and octet-stream is the last resort.
                val type = contentResolver.getType(uri)?.takeIf { it.startsWith("image/") }
                    ?: URLConnection.guessContentTypeFromStream(bytes.inputStream()) ?: "application/octet-stream"
                JSONObject().put("name", displayName(uri)).put("data", "data:$type;base64," + LedgerStore.b64(bytes))
            })
            // Each image is queued as a base64 data URL with its display name, tied to the record,
            // the current inventory's identity and the paired host.
            return photos.append(recordId, store.snapshotIdentity(), source, images, wifi.hostId)
        } finally { shot.delete() }
    }

    /**
     * Prefers the provider's display name, then the URI's last path segment, then "photo".
     */
    private fun displayName(uri: Uri) = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment ?: "photo"

    /**
     * Returns the Wi-Fi status with the offline copy's status added under "offline".
     */
    private fun wifiStatus() = wifi.status().put("offline", offline.status(wifi.hostId, offline.snapshot(wifi.hostId)))

    /**
     * A new inventory from the desktop is kept as the offline copy and shown read-only. When the
     * desktop cannot be reached, the offline copy is shown, with the reason in the status.
     */
    private fun refresh(): JSONObject {
        val host = wifi.hostId
        val fresh = runCatching { wifi.snapshot(wifi.revision) }
        // A successful fetch can return null, which means nothing is newer than wifi.revision. A
        // non-null snapshot is saved with the desktop's name and revision before the view is
        // rebuilt.
        fresh.getOrNull()?.let { offline.save(host, wifi.status().getString("name"), wifi.revision, it) }
        // Not modified: the view already shown stays.
        if (fresh.isFailure || fresh.getOrNull() != null || !store.isNetworkView) {
            // The view is rebuilt when the fetch failed, when a new snapshot came in, or while the
            // local store is still shown. With no offline copy yet, the fetch's own error is
            // thrown, or the no-copy message if the fetch succeeded.
            val copy = offline.snapshot(host) ?: throw fresh.exceptionOrNull() ?: IllegalStateException("No offline copy of the desktop inventory yet.")
            // Always built from the saved offline copy, even after a fresh fetch. This store
            // refuses writes.
            store = LedgerStore(local.root, canWrite = false, memory = copy.getJSONObject("payload"))
        }
        return wifiStatus().put("inventory", store.load())
    }

    /**
     * Serves the attachment from the offline store when it is cached. Otherwise it is fetched from
     * the desktop and cached under the same meta.
     */
    private fun attachment(meta: JSONObject) = offline.attachment(wifi.hostId, meta)
        ?: wifi.attachment(meta).also { offline.saveAttachment(wifi.hostId, meta, it) }

    private fun submit(): JSONArray {
        // The desktop's receipts are recorded against the queued photos before their summaries are
        // returned.
        photos.markReceipts(wifi.submit(photos.entries()))
        return photos.summaries()
    }

    /** While paired and in the foreground: refresh, fetch the next missing attachment, send photos. */
    private val retry: Runnable = object : Runnable {
        override fun run() {
            // The check runs on the main thread at each tick. When unpaired, the round is skipped,
            // but the timer keeps running until onPause removes it.
            if (wifi.paired && !background) worker.execute {
                val refreshed = runCatching { refresh() }.isSuccess
                // Each step has its own runCatching, so a failed refresh or fetch still lets
                // photos be sent. At most one missing attachment is fetched per round.
                runCatching { offline.snapshot(wifi.hostId)?.let { offline.next(wifi.hostId, it.getJSONObject("payload")) }?.let { attachment(it) } }
                runCatching { submit() }
                // The page's ledgerBridgeStart is called with the current session only after a
                // successful refresh.
                if (refreshed) main.post { web.evaluateJavascript("window.ledgerBridgeStart(${JSONObject.quote(session)})", null) }
            }
            main.postDelayed(this, RETRY_MS)
        }
    }

    /**
     * Exposed to the page as LedgerAndroid. Its methods are called on a WebView thread, not the
     * main thread.
     */
    inner class Bridge {
        /** A call from another page load, or one whose id was seen before, is dropped. */
        @JavascriptInterface
        fun post(session: String, id: String, method: String, args: String) {
            // The session is checked first, so a stale call does not use up its id. add() both
            // records the id and detects a repeat.
            if (session != this@MainActivity.session || !requestedIds.add(id)) return
            worker.execute {
                val reply = JSONObject().put("id", id)
                // A null result is sent as JSON null, so every reply carries either result or
                // error.
                try { reply.put("result", call(method, JSONObject(args)) ?: JSONObject.NULL) }
                catch (e: Exception) { reply.put("error", e.message ?: e.javaClass.simpleName) }
                main.post {
                    // The reply is dropped if the activity is gone or the session changed while
                    // the call ran, so it never reaches a different page load.
                    if (!isDestroyed && session == this@MainActivity.session) {
                        // quote turns the reply text into a JavaScript string literal for the page
                        // to parse.
                        web.evaluateJavascript("window.ledgerBridgeReply(${JSONObject.quote(reply.toString())})", null)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * The request code that onActivityResult matches to screen().
         */
        const val SCREEN = 46
        const val RETRY_MS = 30_000L
        /**
         * The bundled page on the asset loader's host.
         */
        const val INDEX = "https://appassets.androidplatform.net/assets/Web/index.html"
    }
}
