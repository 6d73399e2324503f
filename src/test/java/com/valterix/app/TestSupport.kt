/*
 * Support code for Robolectric tests run against ApiStub: startSignedIn starts the stub and stores
 * a fresh session in the app's private preferences, SignedInStub does so before each test and
 * stops the stub after it, and awaitUi runs the main looper while answers arrive.
 */
package com.valterix.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import com.valterix.stub.ApiStub
import org.junit.rules.ExternalResource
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
    // Allows 15 seconds in all; each pass idles the looper, checks, then sleeps 20 ms, and a
    // timeout throws IllegalStateException.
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

/** Starts the API stand-in with [phone] signed in, as OTP verification leaves the preferences. */
fun startSignedIn(phone: String): ApiStub {
    val stub = ApiStub.start()
    // For 5550001234 the stored name is User 1234, as verify-otp names a 10-digit phone.
    prefs().edit()
        .putString("auth_token", stub.signIn(phone))
        .putString("user_name", "User ${phone.takeLast(4)}")
        .putString("user_phone", phone)
        .apply()
    return stub
}

/** The API stand-in around each test, with [phone] signed in. */
class SignedInStub(private val phone: String) : ExternalResource() {
    lateinit var stub: ApiStub

    override fun before() {
        stub = startSignedIn(phone)
    }

    override fun after() {
        stub.stop()
    }
}
