/*
 * Runs every second on the main handler until the activity is destroyed; once the trial has ended
 * it shows the lock message and locks the store.
 */
package com.daltavo.android46

import android.view.View

class TrialCheckTask(
    private val activity: MainActivity,
) : Runnable {
    override fun run() {
        if (activity.isDestroyed) return
        if (activity.trialEnded()) {
            activity.shield.text = "The 15-day trial has ended. Mobile access is locked. Your saved data is retained."
            activity.shield.visibility = View.VISIBLE
            activity.store?.lock()
        }
        activity.main.postDelayed(this, 1_000)
    }
}
