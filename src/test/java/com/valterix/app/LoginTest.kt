package com.valterix.app

import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    private fun launch(): MainActivity {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    @Test
    fun launcherShowsLoginAndRefusesNineDigitPhoneWithoutRequest() {
        val activity = launch()
        val etMobile = activity.findViewById<EditText>(R.id.etMobile)
        val btnSendOtp = activity.findViewById<Button>(R.id.btnSendOtp)

        etMobile.setText("987654321")
        btnSendOtp.performClick()

        assertEquals("Enter a valid 10-digit mobile number", etMobile.error)
        assertTrue(btnSendOtp.isEnabled)
        assertEquals("Send OTP", btnSendOtp.text)
    }
}
