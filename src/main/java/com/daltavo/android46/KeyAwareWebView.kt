/*
 * WebView subclass that routes keys to the activity first. Escape is always consumed and reaches
 * cancelFromEscape once per press, on key up. Other keys and shortcuts reach the page only when
 * desktopShortcut declines them.
 */
package com.daltavo.android46

import android.view.KeyEvent
import android.view.View
import android.webkit.WebView

class KeyAwareWebView(
    private val activity: MainActivity,
) : WebView(activity) {
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_ESCAPE) {
            // Key down is consumed as well, so the page never gets half of an Escape press.
            if (event.action == KeyEvent.ACTION_UP) activity.cancelFromEscape(event)
            return true
        }
        if (activity.desktopShortcut(event)) return true
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchKeyEventPreIme(event: KeyEvent): Boolean {
        // Escape is taken before the IME only while the activity is initialized, the shield is
        // hidden and the store is unlocked; otherwise it goes to the IME and then to
        // dispatchKeyEvent.
        if (event.keyCode == KeyEvent.KEYCODE_ESCAPE && activity.initialized && activity.shield.visibility != View.VISIBLE && !activity.store.locked) {
            if (event.action == KeyEvent.ACTION_UP) activity.cancelFromEscape(event)
            return true
        }
        return super.dispatchKeyEventPreIme(event)
    }

    override fun dispatchKeyShortcutEvent(
        event: KeyEvent,
    ): Boolean = if (activity.desktopShortcut(event)) true else super.dispatchKeyShortcutEvent(event)
}
