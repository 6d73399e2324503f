package com.valterix.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's preferences, as every screen and the services read them. */
fun prefs(): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences("ValteRixPrefs", Context.MODE_PRIVATE)

/**
 * Runs the main looper until [condition] holds: the app's requests answer on their own threads and
 * post back to it.
 */
fun awaitUi(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) {
            return
        }
        check(System.currentTimeMillis() < deadline) { "The screen did not reach the expected state." }
        Thread.sleep(20)
    }
}
