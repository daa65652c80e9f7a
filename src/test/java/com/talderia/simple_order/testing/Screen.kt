package com.talderia.simple_order.testing

import android.os.Looper
import android.view.View
import org.robolectric.Shadows.shadowOf

/** A finger's tap: pressed, then clicked (some listeners act only on a pressed view, as a user's touch makes it). */
fun tap(view: View) {
    view.isPressed = true
    view.performClick()
    view.isPressed = false
}

/** Runs the main thread's queue (where the backend's answers arrive) until [done] holds; fails after 5 s. */
fun waitUntil(what: String, done: () -> Boolean) {
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(50)
    }
    throw AssertionError("timed out waiting for $what")
}
