/*
 * Drives MainActivity in tests by standing in for both the page and the system. After replaying
 * the page's start, it posts calls through the real Bridge and polls the last evaluated script
 * until the reply with the matching id appears. While it waits, it answers any screen the activity
 * started, using the files a test passes. A call that opens a picker, the camera or a save screen
 * therefore runs to its end.
 */
package com.daltavo.android46

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import com.daltavo.android46.stubs.PrintSpooler
import java.io.File
import java.util.UUID
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Plays the host's part around MainActivity under Robolectric: the WebView's page load and its
 * feature check, then the page's bridge calls, and the system screens (pickers, camera) with the
 * local files a call names.
 */
class Host {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    private val web = shadowOf(activity.web)

    /**
     * Plays the page load as the WebView would, answers the client's last evaluated script with
     * "true", and then runs the posts this queues, so the activity is ready before any test call.
     */
    init {
        val client = web.webViewClient
        client.onPageStarted(activity.web, MainActivity.INDEX, null)
        client.onPageFinished(activity.web, MainActivity.INDEX)
        web.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        ShadowLooper.idleMainLooper()
    }

    val shieldLifted get() = activity.shield.visibility == View.GONE

    /** Posts one call as the page does and waits for its reply; [files] answer a system screen. */
    fun call(method: String, args: JSONObject = JSONObject(), files: List<File> = emptyList()): JSONObject {
        // A fresh id each time, so the bridge never drops a call as a repeat.
        val id = UUID.randomUUID().toString()
        val bridge = web.getJavascriptInterface("LedgerAndroid") as MainActivity.Bridge
        // Uses the activity's current session, so the call is accepted.
        bridge.post(activity.session, id, method, args.toString())
        val deadline = System.currentTimeMillis() + 120_000
        // The main looper is idled by hand, and each pass sleeps 5 ms so the worker can progress.
        // After 120 seconds with no reply, the call fails.
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            val script = web.lastEvaluatedJavascript.orEmpty()
            if (script.startsWith("window.ledgerBridgeReply(")) {
                // The reply was quoted as a JavaScript string. JSONTokener reads that literal back
                // into the reply text, which is then parsed.
                val reply = JSONObject(JSONTokener(script.removePrefix("window.ledgerBridgeReply(").removeSuffix(")")).nextValue() as String)
                // A job handed to the print spooler is played into the call's file.
                if (reply.getString("id") == id) return reply.apply { if (files.isNotEmpty() && PrintSpooler.pending != null) put("spooler", PrintSpooler.play(files[0])) }
            }
            // Each started screen is taken once and answered, so screen() on the worker can
            // return.
            shadowOf(activity).nextStartedActivityForResult?.let { answer(it.intent, files) }
            Thread.sleep(5)
        }
        error("No reply to $method")
    }

    private fun answer(intent: Intent, files: List<File>) {
        val shadow = shadowOf(activity)
        // No files means the user left. RESULT_CANCELED with no data makes the call fail with the
        // cancelled message.
        if (files.isEmpty()) return shadow.receiveResult(intent, Activity.RESULT_CANCELED, null)
        when (intent.action) {
            MediaStore.ACTION_IMAGE_CAPTURE -> {
                val output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
                // The image is written to the output URI and answered with no data, as a camera
                // app does.
                activity.contentResolver.openOutputStream(output)!!.use { it.write(files[0].readBytes()) }
                shadow.receiveResult(intent, Activity.RESULT_OK, null)
            }
            else -> {
                val result = Intent().setData(Uri.fromFile(files[0]))
                // With several files, clipData lists all of them starting with the first, and data
                // still holds the first.
                if (files.size > 1) result.clipData = ClipData.newRawUri("", Uri.fromFile(files[0])).apply {
                    files.drop(1).forEach { addItem(ClipData.Item(Uri.fromFile(it))) }
                }
                shadow.receiveResult(intent, Activity.RESULT_OK, result)
            }
        }
    }
}
