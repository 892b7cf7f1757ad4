package com.daltavo.android46

import org.json.JSONObject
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
        assertTrue(activity.requestedIds.isEmpty())
        assertEquals("Unknown request: nope", host.call("nope").getString("error"))
        val seen = activity.requestedIds.first()
        bridge.post(activity.session, seen, "load", "{}")
        activity.worker.submit {}.get()
        ShadowLooper.idleMainLooper()
        assertFalse(shadowOf(activity.web).lastEvaluatedJavascript.contains("\"result\""))
    }
}
