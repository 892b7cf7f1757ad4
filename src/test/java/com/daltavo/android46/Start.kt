/*
 * Starts the app once, checks that its start lifts the shield, then sends each call to Host with
 * its files and prints every reply.
 */
package com.daltavo.android46

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric and plays its page: each line of the calls file named by
 * -Dcalls is one call, {"method": …, "args": {…}, "file": path or [paths]}. Without a calls file it
 * runs `load` alone, and so is the start's test.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val host = Host()
        // The shield's text is printed before the assertion, so a failed start shows why.
        println("shield: " + if (host.shieldLifted) "lifted, the page is shown" else host.activity.shield.text)
        assertTrue(host.shieldLifted)
        // A blank -Dcalls counts as absent, and blank lines in the calls file are skipped.
        val calls = System.getProperty("calls")?.takeIf { it.isNotBlank() }?.let { path ->
            File(path).readLines().filter { it.isNotBlank() }.map { JSONObject(it) }
        } ?: listOf(JSONObject().put("method", "load"))
        calls.forEach { call ->
            val files = when (val file = call.opt("file")) {
                is String -> listOf(File(file))
                is JSONArray -> (0 until file.length()).map { File(file.getString(it)) }
                else -> emptyList()
            }
            val reply = host.call(call.getString("method"), call.optJSONObject("args") ?: JSONObject(), files)
            println("${call.getString("method")} -> $reply")
            // Only the default load is checked: a fresh start must hold no items.
            if (System.getProperty("calls").isNullOrBlank()) assertTrue(reply.getJSONObject("result").getJSONArray("items").length() == 0)
        }
    }
}
