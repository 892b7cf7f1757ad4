/*
 * WebViewClient that keeps the WebView on the app's bundled web pages and ties each page load to a
 * new session. Navigations other than the exact index URL are cancelled, and resource requests
 * outside the asset host's /assets/Web/ path get activity.blocked(). Allowed requests are served
 * by the WebViewAssetLoader. Each page start shows the shield and resets the session; when the
 * index page finishes, the client checks browser features, starts the page bridge with that
 * session and decides whether to show the content. A renderer crash locks the store on the worker
 * thread, then recreates the activity on the main thread.
 */
package com.daltavo.android46

import android.graphics.Bitmap
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import java.util.UUID
import org.json.JSONObject

class ConfigureWebClient(
    private val loader: WebViewAssetLoader,
    private val activity: MainActivity,
) : WebViewClient() {
    /**
     * Returning true cancels the navigation, so only this exact URL can load in the frame; the
     * same URL with a query or fragment is refused.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        request.url.toString() != "https://appassets.androidplatform.net/assets/Web/index.html"

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? {
        val url = request.url
        if (url.scheme != "https" || url.host != "appassets.androidplatform.net" || url.path?.startsWith("/assets/Web/") != true) {
            return activity.blocked()
        }
        // When the loader has nothing for an allowed path, activity.blocked() is used rather than
        // null, which would let the WebView fetch the request itself.
        return loader.shouldInterceptRequest(url) ?: activity.blocked()
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        // A new session ID for every load; onPageFinished later passes this value to
        // ledgerBridgeStart, so the reset must come first.
        activity.session = UUID.randomUUID().toString()
        activity.requestedIds.clear()
        activity.shield.visibility = View.VISIBLE
    }

    override fun onPageFinished(view: WebView, url: String) {
        if (url != "https://appassets.androidplatform.net/assets/Web/index.html" || !activity.secureBridge) return
        // The callback gets the result serialised as JSON, so a true result arrives as the text
        // "true".
        activity.web.evaluateJavascript(
            "typeof structuredClone==='function' && typeof Array.prototype.at==='function' && " +
                "typeof HTMLDialogElement!=='undefined' && typeof HTMLDialogElement.prototype.showModal==='function' && " +
                "!!window.crypto && typeof crypto.getRandomValues==='function' && window.isSecureContext",
        ) { supported ->
            if (activity.isDestroyed || activity.web.url != "https://appassets.androidplatform.net/assets/Web/index.html") return@evaluateJavascript
            // The callback runs later, so the check above drops it if the activity was destroyed
            // or the page moved on in the meantime.
            if (supported != "true") {
                activity.shield.setText(R.string.webview_secure_features_missing)
                activity.shield.visibility = View.VISIBLE
                return@evaluateJavascript
            }
            // JSONObject.quote turns the session into a quoted, escaped JavaScript string literal.
            activity.web.evaluateJavascript(
                "window.ledgerBridgeStart(${JSONObject.quote(activity.session)})",
                null,
            )
            // When the view is allowed but the app is in the background, neither branch runs and
            // the shield stays up from onPageStarted.
            if (activity.canView && !activity.background) {
                activity.shield.visibility = View.GONE
                activity.web.requestFocus()
            } else if (!activity.canView) {
                activity.shield.text = "2A Ledger\nConnect to your licensed desktop to view inventory."
                activity.shield.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Returning true tells the WebView the crash is handled, so the app process keeps running; the
     * store is locked before the activity is recreated.
     */
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        activity.shield.visibility = View.VISIBLE
        activity.shield.text = "2A Ledger display restarted. Saved inventory is preserved; unsubmitted drafts are not restored."
        activity.worker.execute {
            activity.store.lock()
            activity.main.post { activity.recreate() }
        }
        return true
    }
}
