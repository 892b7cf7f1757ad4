/*
 * Tests the bridge's filtering and the web client's URL rules on an activity prepared by Host.
 */
package com.daltavo.android46

import android.net.Uri
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val host = Host()
    private val activity = host.activity

    @Test
    fun bridgeDropsCallsOfAnotherSessionOrARepeatedIdAndReportsErrors() {
        val bridge = shadowOf(activity.web).getJavascriptInterface("LedgerAndroid") as MainActivity.Bridge
        bridge.post("old-session", "a", "load", "{}")
        // A call with another session is dropped before its id is recorded.
        assertTrue(activity.requestedIds.isEmpty())
        assertEquals("Unknown request: nope", host.call("nope").getString("error"))
        val seen = activity.requestedIds.first()
        bridge.post(activity.session, seen, "load", "{}")
        // The worker runs one task at a time, so waiting on an empty task waits for the repeated
        // call. Idling then runs any reply it posted.
        activity.worker.submit {}.get()
        ShadowLooper.idleMainLooper()
        // The last script is still the error reply to "nope", so no result was sent for the
        // repeated id.
        assertFalse(shadowOf(activity.web).lastEvaluatedJavascript.contains("\"result\""))
    }

    /**
     * A minimal GET request for the main frame, enough for the client's checks.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun onlyTheBundledPageIsServedAndNavigatedTo() {
        val client = shadowOf(activity.web).webViewClient
        val page = client.shouldInterceptRequest(activity.web, request(MainActivity.INDEX))!!
        assertTrue(page.data.readBytes().decodeToString().contains("window.ledgerBridgeStart"))
        // Plain http, another host and another asset path are each answered with 403.
        for (url in listOf(MainActivity.INDEX.replace("https", "http"), "https://example.com/assets/Web/index.html", "https://appassets.androidplatform.net/assets/other.txt")) {
            assertEquals(403, client.shouldInterceptRequest(activity.web, request(url))!!.statusCode)
        }
        assertFalse(client.shouldOverrideUrlLoading(activity.web, request(MainActivity.INDEX)))
        // The bundled page loads in the WebView. Any other URL is taken over, so the WebView does
        // not navigate to it.
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("https://example.com/")))
    }
}
