package com.valterix.app

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Instant
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    private val phone = "9876543210"

    @get:Rule
    val api = SignedInStub(phone)
    private val stub get() = api.stub

    private fun open(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    private fun HomeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Both of Home's requests have answered and their answers have reached the screen. */
    private fun awaitRequests(home: HomeActivity) {
        val client = ReflectionHelpers.getField<OkHttpClient>(home, "client")
        awaitUi { client.dispatcher.runningCallsCount() == 0 && client.dispatcher.queuedCallsCount() == 0 }
        awaitUi { true }
    }

    private fun updateDialog(): AlertDialog? = ShadowDialog.getLatestDialog() as AlertDialog?

    @Test
    fun unpaidUserSeesNoActivePlanAndThePlansScreen() {
        val home = open()
        awaitUi { home.text(R.id.tvStatus) == "No active plan" }

        assertEquals("Welcome, User 3210", home.text(R.id.tvWelcome))
        assertFalse(home.findViewById<Button>(R.id.btnGo).isEnabled)
        assertEquals(PlansActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun activePlanShowsItsEndAndGoAndPlansNavigate() {
        stub.grantPlan(phone, "Monthly", Instant.parse("2030-01-15T10:30:00Z"))
        val home = open()
        awaitUi { home.text(R.id.tvStatus) == "Monthly • Active" }

        assertEquals("Ends: 15 Jan 2030, 04:00 PM", home.text(R.id.tvPlanExpiry))
        val btnGo = home.findViewById<Button>(R.id.btnGo)
        assertTrue(btnGo.isEnabled)

        btnGo.performClick()
        assertEquals(ServiceActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        home.findViewById<Button>(R.id.btnPlan).performClick()
        assertEquals(PlansActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun statusFailuresShowTheirMessages() {
        prefs().edit().putString("auth_token", "not-issued").apply()
        val expired = open()
        awaitUi { expired.text(R.id.tvStatus) == "Session expired" }
        assertEquals("Login session expired. Please login again.", ShadowToast.getTextOfLatestToast())

        stub.stop()
        val offline = open()
        awaitUi { offline.text(R.id.tvStatus) == "Unable to check plan" }
        assertFalse(offline.findViewById<Button>(R.id.btnGo).isEnabled)

        prefs().edit().remove("auth_token").apply()
        assertEquals("Login required", open().text(R.id.tvStatus))
    }

    @Test
    fun newerVersionBlocksHomeUntilUpdated() {
        stub.grantPlan(phone, "Monthly", Instant.parse("2030-01-15T10:30:00Z"))
        stub.setAppVersion("1.1", "1.0", "https://updates.service.example/valterix.apk")
        val home = open()
        awaitRequests(home)

        val dialog = updateDialog()!!
        assertTrue(dialog.isShowing)
        assertEquals("Update Required", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)

        shadowOf(home).clearNextStartedActivities()
        home.findViewById<Button>(R.id.btnGo).performClick()
        home.findViewById<Button>(R.id.btnPlan).performClick()
        assertNull(shadowOf(home).nextStartedActivity)

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitUi { true }
        val update = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, update.action)
        assertEquals("https://updates.service.example/valterix.apk", update.dataString)
    }

    @Test
    fun versionRulesDecideTheDialog() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionName = "1.2"

        // Missing parts count as 0, so 1.2.0 is the app's own version: no dialog.
        stub.setAppVersion("1.2.0", "", "")
        awaitRequests(open())
        assertNull(updateDialog())

        // Parts compare as numbers: 1.2 is older than 1.10. A blank link is said so.
        stub.setAppVersion("1.10", "", "")
        awaitRequests(open())
        updateDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitUi { true }
        assertEquals("Update link is not available.", ShadowToast.getTextOfLatestToast())

        // A newer minimum version alone also asks for the update.
        ShadowDialog.reset()
        stub.setAppVersion("1.2", "1.3", "")
        awaitRequests(open())
        assertTrue(updateDialog()!!.isShowing)
    }
}
