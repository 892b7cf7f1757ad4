/*
 * Checks that the Wi-Fi calls end in their own error messages when there is no network. It also
 * covers the activity's behaviour around them: the timed retry that falls back to an offline copy,
 * a renderer crash, the ended trial of a paired desktop, key shortcuts and going to the
 * background. Tests that need a paired desktop seal its record into noBackupFilesDir before
 * building Host, so the activity finds it at start; the offline copy and the trial record use the
 * same key file.
 */
package com.daltavo.android46

import android.view.KeyEvent
import android.view.View
import android.webkit.RenderProcessGoneDetail
import java.io.File
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WifiAndLifecycleTest {
    @Test
    fun eachWifiCallEndsInItsMessageWithoutANetwork() {
        val host = Host()
        // Returns the reply's error text, since each call checked with it is expected to fail.
        fun error(method: String, args: JSONObject = JSONObject()) = host.call(method, args).getString("error")
        val status = host.call("wifiStatus").getJSONObject("result")
        assertFalse(status.getBoolean("paired") || status.getJSONObject("offline").getBoolean("available"))
        assertEquals("Not a multicast address", error("discover"))
        assertEquals("Enter the private desktop address shown in Phone / tablet.", error("pair", JSONObject().put("address", "127.0.0.1:4000").put("name", "Phone")))
        assertEquals("Start pairing first.", error("confirmPairing"))
        assertFalse(host.call("cancelPairing").getJSONObject("result").getBoolean("paired"))
        assertTrue(error("refresh").endsWith("We will try again automatically."))
        // "Failed requirement." is Kotlin's default message for a require that gives none.
        assertEquals("Failed requirement.", error("attachment", JSONObject().put("meta", JSONObject().put("id", "a".repeat(64)).put("sha256", "b".repeat(64)))))
        assertEquals(0, host.call("submitPhotos").getJSONArray("result").length())
        assertEquals(0, host.call("forget").getJSONObject("result").getJSONArray("items").length())
    }

    /** A paired desktop, stored as the app stores it; it is never reached. */
    private fun pairedDesktop(also: (QueueCipher, File, String) -> Unit) {
        // The seeded record is sealed with the key file the app uses, so the app can open it.
        val files = RuntimeEnvironment.getApplication().noBackupFilesDir
        val cipher = KeyFileCipher(File(files, "queue.key"))
        val hostId = UUID.randomUUID().toString()
        val peer = JSONObject().put("hostId", hostId).put("deviceId", UUID.randomUUID().toString()).put("token", "").put("fingerprint", "")
            .put("name", "Desk").put("address", "192.168.1.10").put("port", 12345)
        File(files, "wifi").mkdirs()
        File(files, "wifi/wifi-connection.enc").writeBytes(cipher.seal(jsonBytes(peer)))
        // The callback receives the cipher, folder and host id, so each caller can seed more
        // records for the same desktop.
        also(cipher, files, hostId)
    }

    @Test
    fun whileTheDesktopIsAwayTheTimedRetryShowsTheOfflineCopy() {
        pairedDesktop { cipher, files, hostId ->
            val inventory = JSONObject().put("version", 2).put("settings", JSONObject())
                .put("items", JSONArray().put(JSONObject().put("id", "d1").put("manufacturer", "Desk Co")))
            // This offline copy for the same host id is what the retry falls back to.
            WifiOfflineStore(File(files, "offline"), cipher).save(hostId, "Desk", "1", inventory)
        }
        val activity = Host().activity
        assertFalse(activity.store.isNetworkView)
        // Advancing by RETRY_MS fires the timed retry. Waiting on an empty worker task queued
        // after its work, then idling the main looper, lets the retry finish and post its result.
        ShadowLooper.idleMainLooper(MainActivity.RETRY_MS, TimeUnit.MILLISECONDS)
        activity.worker.submit {}.get()
        ShadowLooper.idleMainLooper()
        assertEquals("Desk Co", activity.store.load().getJSONArray("items").getJSONObject(0).getString("manufacturer"))
        // The loaded inventory is the offline copy, and the page was restarted through
        // ledgerBridgeStart.
        assertTrue(activity.store.isNetworkView && shadowOf(activity.web).lastEvaluatedJavascript.startsWith("window.ledgerBridgeStart("))
    }

    @Test
    fun aRendererCrashShowsTheShieldAndRecreatesTheActivity() {
        val activity = Host().activity
        val gone = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // Returning true tells WebView that the app handled the lost renderer.
        assertTrue(shadowOf(activity.web).webViewClient.onRenderProcessGone(activity.web, gone))
        assertTrue(activity.shield.text.startsWith("2A Ledger display restarted."))
        activity.worker.submit {}.get()
        ShadowLooper.idleMainLooper()
        // The recreate runs once the worker and the main looper drain, leaving this activity
        // destroyed.
        assertTrue(activity.isDestroyed)
    }

    @Test
    fun anEndedTrialOfThePairedDesktopShowsTheShieldAndLocksTheStore() {
        val passphrase = "a long passphrase"
        // The first Host sets a passphrase over an empty inventory and is torn down, so the second
        // one starts on an encrypted store.
        Host().apply { call("enable", JSONObject().put("payload", JSONObject().put("version", 2).put("items", JSONArray()).put("settings", JSONObject())).put("password", passphrase)) }
            .controller.pause().stop().destroy()
        val yesterday = Instant.now().minusSeconds(86_400)
        // The trial ended a day ago, under a server time one minute before that.
        pairedDesktop { cipher, files, hostId ->
            TrialAccess(File(files, "wifi/trial-access"), cipher).accept(hostId, JSONObject().put("version", 1)
                .put("trialExpiresAt", yesterday.toString()).put("serverTime", yesterday.minusSeconds(60).toString()))
        }
        val host = Host()
        assertEquals(View.VISIBLE, host.activity.shield.visibility)
        host.call("unlock", JSONObject().put("password", passphrase))
        assertFalse(host.activity.store.locked)
        // The unlock works, but within one second of main-looper time the ended trial locks the
        // store again and shows the trial notice.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(host.activity.store.locked)
        assertTrue(host.activity.shield.text.startsWith("The 15-day trial has ended."))
    }

    @Test
    fun escapeCancelsControlPPrintsAndTheShieldCoversThePageInTheBackground() {
        val host = Host()
        val activity = host.activity
        val web = shadowOf(activity.web)
        // Escape is handled on key up and cancels through the page.
        activity.web.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE))
        assertEquals("window.ledgerCancel()", web.lastEvaluatedJavascript)
        val ctrlP = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_P, 0, KeyEvent.META_CTRL_ON)
        assertTrue(activity.desktopShortcut(ctrlP))
        assertEquals("window.ledgerShortcut(\"print\")", web.lastEvaluatedJavascript)
        // The key up of Ctrl+P is consumed as well, but P without Ctrl is not a shortcut.
        assertTrue(activity.desktopShortcut(KeyEvent.changeAction(ctrlP, KeyEvent.ACTION_UP)))
        assertFalse(activity.desktopShortcut(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_P)))
        host.call("load")
        // Pausing after a load marks the activity as backgrounded and covers the page, and
        // resuming lifts the shield.
        host.controller.pause()
        assertTrue(activity.background && activity.shield.visibility == View.VISIBLE)
        host.controller.resume()
        assertTrue(host.shieldLifted)
    }
}
