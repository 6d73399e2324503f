package com.valterix.app

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.content.pm.PackageManager
import android.os.PowerManager
import android.provider.Settings
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import java.time.Instant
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ServiceTest {

    private val phone = "9876543210"
    private val planEnd = Instant.parse("2030-01-15T10:30:00Z")
    private val app = RuntimeEnvironment.getApplication()

    @get:Rule
    val api = SignedInStub(phone)
    private val stub get() = api.stub

    private fun screen(): ActivityController<ServiceActivity> =
        Robolectric.buildActivity(ServiceActivity::class.java).setup()

    private fun ServiceActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun ServiceActivity.start(fare: String) {
        findViewById<EditText>(R.id.etMinimumFare).setText(fare)
        findViewById<AppCompatButton>(R.id.btnStartService).performClick()
    }

    private fun startIntent(fare: String) = Intent(app, ValteRixForegroundService::class.java)
        .setAction(ValteRixForegroundService.ACTION_START)
        .putExtra("minimum_fare", fare)

    @Test
    fun startAsksEachPermissionThenRunsTheServiceWithTheFare() {
        stub.grantPlan(phone, "Monthly", planEnd)
        val service = screen().get()

        service.start("150")
        awaitUi { shadowOf(service).lastRequestedPermission != null }
        val request = shadowOf(service).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        assertNull(shadowOf(app).peekNextStartedService())

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        service.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED)
        )
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(service).nextStartedActivity.action)
        assertNull(shadowOf(app).peekNextStartedService())
        shadowOf(service).clearNextStartedActivities()

        ShadowSettings.setCanDrawOverlays(true)
        service.start("150")
        awaitUi { shadowOf(service).peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(service).nextStartedActivity.action)
        assertNull(shadowOf(app).peekNextStartedService())

        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        service.start("150")
        awaitUi { shadowOf(app).peekNextStartedService() != null }
        val started = shadowOf(app).nextStartedService
        assertEquals(ValteRixForegroundService.ACTION_START, started.action)
        assertEquals("150", started.getStringExtra("minimum_fare"))
        assertTrue(prefs().getBoolean("service_running", false))
        assertEquals("● Service is running", service.text(R.id.tvServiceStatus))
        assertFalse(service.findViewById<EditText>(R.id.etMinimumFare).isEnabled)
    }

    @Test
    fun fareIsValidatedBeforeAnyRequest() {
        prefs().edit().putString("minimum_fare", "175").apply()
        val service = screen().get()
        val fare = service.findViewById<EditText>(R.id.etMinimumFare)
        assertEquals("175", fare.text.toString())

        service.start("")
        assertEquals("Enter minimum fare", fare.error)
        for (bad in listOf("abc", "0")) {
            fare.error = null
            service.start(bad)
            assertEquals("Enter a valid fare", fare.error)
        }
        assertEquals("Service is currently stopped", service.text(R.id.tvServiceStatus))
    }

    @Test
    fun subscriptionAnswersStopTheStartWithTheirMessages() {
        val service = screen().get()
        service.start("150")
        awaitUi { ShadowToast.getTextOfLatestToast() == "Your subscription is expired or inactive." }
        assertEquals("Active subscription is required to run ValteRix.", service.text(R.id.tvServiceInfo))

        prefs().edit().putString("auth_token", "not-issued").apply()
        service.start("150")
        awaitUi { ShadowToast.getTextOfLatestToast() == "Session expired. Please login again." }

        stub.stop()
        service.start("150")
        awaitUi { ShadowToast.getTextOfLatestToast() == "Subscription check failed. Please try again." }
        assertNull(shadowOf(app).peekNextStartedService())
        assertFalse(prefs().getBoolean("service_running", false))
    }

    @Test
    fun foregroundServiceShowsItsNotificationAndSavesThePlanEnd() {
        stub.grantPlan(phone, "Monthly", planEnd)
        val service = Robolectric.buildService(ValteRixForegroundService::class.java, startIntent("150"))
            .create().startCommand(0, 1).get()

        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("ValteRix Service Running", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Minimum fare: ₹150", notification.extras.getString(Notification.EXTRA_TEXT))
        awaitUi { prefs().getLong("subscription_expiry_millis", 0L) == planEnd.toEpochMilli() }
        assertFalse(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun foregroundServiceStopsOfflineOnceTheSavedEndHasPassed() {
        stub.stop()
        prefs().edit()
            .putBoolean("service_running", true)
            .putLong("subscription_expiry_millis", System.currentTimeMillis() - 1000)
            .apply()

        val service = Robolectric.buildService(ValteRixForegroundService::class.java, startIntent("150"))
            .create().startCommand(0, 1).get()

        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertFalse(prefs().getBoolean("service_running", true))
    }

    @Test
    fun inactivePlanStopsTheServiceAndTheShownScreenFollows() {
        prefs().edit().putBoolean("service_running", true).apply()
        val screen = screen().get()
        assertEquals("● Service is running", screen.text(R.id.tvServiceStatus))

        val service = Robolectric.buildService(ValteRixForegroundService::class.java, startIntent("150"))
            .create().startCommand(0, 1).get()

        awaitUi { shadowOf(service).isStoppedBySelf }
        assertTrue(shadowOf(service).notificationShouldRemoved)
        assertFalse(prefs().getBoolean("service_running", true))
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == ValteRixForegroundService.ACTION_SUBSCRIPTION_EXPIRED })
        awaitUi { screen.text(R.id.tvServiceStatus) == "Service is currently stopped" }
        assertTrue(screen.findViewById<EditText>(R.id.etMinimumFare).isEnabled)
    }

    @Test
    fun stopEndsTheServiceAndShowsTheStoppedState() {
        stub.grantPlan(phone, "Monthly", planEnd)
        prefs().edit().putBoolean("service_running", true).apply()
        val running = Robolectric.buildService(ValteRixForegroundService::class.java, startIntent("150"))
            .create().startCommand(0, 1)
        val screen = screen().get()

        screen.findViewById<AppCompatButton>(R.id.btnStopService).performClick()

        val stop = shadowOf(app).nextStartedService
        assertEquals(ValteRixForegroundService.ACTION_STOP, stop.action)
        assertEquals("Service is currently stopped", screen.text(R.id.tvServiceStatus))
        assertFalse(prefs().getBoolean("service_running", true))
        running.withIntent(stop).startCommand(0, 2)
        assertTrue(shadowOf(running.get()).isStoppedBySelf)
        assertTrue(shadowOf(running.get()).isForegroundStopped)
    }

    @Test
    fun accessibilityButtonOpensSettingsAndShowsWhetherEnabled() {
        val controller = screen()
        val screen = controller.get()
        val button = screen.findViewById<AppCompatButton>(R.id.btnAccessibility)
        assertEquals("ENABLE ACCESSIBILITY", button.text)

        button.performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(screen).nextStartedActivity.action)

        Settings.Secure.putString(
            app.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.other/.Reader:com.valterix.app/com.valterix.app.ValteRixAccessibilityService"
        )
        controller.pause().resume()
        assertEquals("ACCESSIBILITY ENABLED", button.text)
    }
}
