package com.valterix.app

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.valterix.stub.ApiStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    private val phone = "9876543210"
    private var stub: ApiStub? = null

    @After
    fun stopStub() {
        stub?.stop()
    }

    private fun launch(): MainActivity {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun sendOtp(activity: MainActivity, mobile: String) {
        activity.findViewById<EditText>(R.id.etMobile).setText(mobile)
        activity.findViewById<Button>(R.id.btnSendOtp).performClick()
    }

    @Test
    fun launcherShowsLoginAndRefusesBadPhonesWithoutRequest() {
        val activity = launch()
        val etMobile = activity.findViewById<EditText>(R.id.etMobile)
        val btnSendOtp = activity.findViewById<Button>(R.id.btnSendOtp)

        sendOtp(activity, "")
        assertEquals("Enter mobile number", etMobile.error)

        sendOtp(activity, "987654321")
        assertEquals("Enter a valid 10-digit mobile number", etMobile.error)
        assertTrue(btnSendOtp.isEnabled)
        assertEquals("Send OTP", btnSendOtp.text)
    }

    @Test
    fun printedCodeLogsInAndOpensHome() {
        stub = ApiStub.start()
        val login = launch()
        sendOtp(login, phone)

        var otpIntent: Intent? = null
        awaitUi { shadowOf(login).nextStartedActivity?.also { otpIntent = it } != null }
        assertEquals(OtpActivity::class.java.name, otpIntent!!.component!!.className)
        assertEquals(phone, otpIntent!!.getStringExtra("phone"))

        val otp = Robolectric.buildActivity(OtpActivity::class.java, otpIntent).setup().get()
        otp.findViewById<EditText>(R.id.etOtp).setText(stub!!.codeSentTo(phone))
        otp.findViewById<Button>(R.id.btnVerifyOtp).performClick()

        var homeIntent: Intent? = null
        awaitUi { shadowOf(otp).nextStartedActivity?.also { homeIntent = it } != null }
        assertEquals(HomeActivity::class.java.name, homeIntent!!.component!!.className)
        assertTrue(homeIntent!!.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(otp.isFinishing)
        assertEquals(phone, prefs().getString("user_phone", null))
        assertTrue(prefs().getString("auth_token", null)!!.isNotEmpty())

        val home = Robolectric.buildActivity(HomeActivity::class.java, homeIntent).setup().get()
        assertEquals("Welcome, User 3210", home.findViewById<android.widget.TextView>(R.id.tvWelcome).text)
    }

    @Test
    fun refusedPhoneAndCodesShowTheServersMessage() {
        stub = ApiStub.start()
        val login = launch()
        sendOtp(login, "98765abcde")
        awaitUi { ShadowToast.getTextOfLatestToast() == "The phone must be 10 digits." }
        assertNull(shadowOf(login).nextStartedActivity)

        val otp = Robolectric.buildActivity(
            OtpActivity::class.java,
            Intent().putExtra("phone", phone)
        ).setup().get()
        val etOtp = otp.findViewById<EditText>(R.id.etOtp)
        otp.findViewById<Button>(R.id.btnVerifyOtp).performClick()
        assertEquals("Enter OTP", etOtp.error)

        etOtp.setText("000000")
        otp.findViewById<Button>(R.id.btnVerifyOtp).performClick()
        awaitUi { ShadowToast.getTextOfLatestToast() == "Invalid OTP." }
        assertNull(prefs().getString("auth_token", null))
        assertNull(shadowOf(otp).nextStartedActivity)
    }

    @Test
    fun sendOtpWithoutServerShowsNetworkError() {
        val login = launch()
        sendOtp(login, phone)
        awaitUi { ShadowToast.getTextOfLatestToast()?.startsWith("Network error: ") == true }
        assertTrue(login.findViewById<Button>(R.id.btnSendOtp).isEnabled)
    }

    @Test
    fun storedSessionOpensHomeWhileTheServerKnowsTheToken() {
        stub = startSignedIn(phone)

        val login = launch()
        var next: Intent? = null
        awaitUi { shadowOf(login).nextStartedActivity?.also { next = it } != null }
        assertEquals(HomeActivity::class.java.name, next!!.component!!.className)
        assertTrue(login.isFinishing)
    }

    @Test
    fun unknownStoredTokenIsClearedAndLoginShows() {
        stub = ApiStub.start()
        assertStoredTokenExpires()

        // A 401 with no body at all ends the session the same way.
        stub!!.sendEmptyErrors()
        assertStoredTokenExpires()
    }

    private fun assertStoredTokenExpires() {
        ShadowToast.reset()
        prefs().edit()
            .putString("auth_token", "not-issued")
            .putString("user_name", "User 3210")
            .putString("user_phone", phone)
            .apply()

        val login = launch()
        awaitUi { ShadowToast.getTextOfLatestToast() == "Session expired. Please login again." }
        assertFalse(login.isFinishing)
        assertTrue(login.findViewById<EditText>(R.id.etMobile) != null)
        assertFalse(prefs().contains("auth_token"))
        assertFalse(prefs().contains("user_name"))
        assertFalse(prefs().contains("user_phone"))
    }
}
