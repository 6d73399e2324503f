/*
 * Lets the user set a minimum fare and start or stop ValteRixForegroundService, allowing a start
 * only after a server subscription check and then notification, overlay and battery-optimization
 * checks. A start click runs startServiceFlow, which validates the fare.
 * checkSubscriptionBeforeStart then queries the server on a worker thread, and on an active
 * subscription continueAfterSubscriptionCheck and continueStartService test each permission in
 * turn before the service is launched. The "service_running" flag in SharedPreferences is the
 * shared state: start, stop and an inactive subscription write it, and updateServiceUi reads it to
 * pick the visible button and status texts. While resumed, the activity listens for the service's
 * subscription-expired broadcast and redraws from that flag.
 */
package com.valterix.app

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class ServiceActivity : AppCompatActivity() {

    private lateinit var btnBack: AppCompatButton
    private lateinit var btnStartService: AppCompatButton
    private lateinit var btnStopService: AppCompatButton
    private lateinit var btnAccessibility: AppCompatButton
    private lateinit var etMinimumFare: EditText

    private lateinit var tvServiceStatus: TextView
    private lateinit var tvServiceInfo: TextView

    /**
     * Resolved on first use, which is loadSavedFare during onCreate. It holds "minimum_fare" as a
     * string, "auth_token" and the "service_running" flag.
     */
    private val preferences: SharedPreferences by lazy {
        getSharedPreferences("ValteRixPrefs", MODE_PRIVATE)
    }

    /**
     * Built at construction because an activity must register result launchers before it is
     * started. On a grant it resumes at continueStartService, since the fare has already been
     * saved by then.
     */
    private val notificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                continueStartService()
            } else {
                Toast.makeText(
                    this,
                    "Notification permission is required.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

    /**
     * The foreground service broadcasts its stop when the plan ends; while shown, the screen
     * follows it to the stopped state.
     */
    private val subscriptionExpiredReceiver = object : BroadcastReceiver() {
        // Sets nothing itself, so the views change only as far as the stored "service_running"
        // flag has already changed.
        override fun onReceive(context: Context, intent: Intent) {
            updateServiceUi()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        setContentView(R.layout.activity_service)

        // The lateinit views must be bound first, because loadSavedFare and updateServiceUi write
        // to them and would otherwise throw UninitializedPropertyAccessException.
        initializeViews()
        loadSavedFare()
        updateServiceUi()
        updateAccessibilityUi()

        btnBack.setOnClickListener {
            finish()
        }

        btnStartService.setOnClickListener {
            startServiceFlow()
        }

        btnStopService.setOnClickListener {
            stopValteRixService()
        }

        btnAccessibility.setOnClickListener {
            openAccessibilitySettings()
        }
    }

    private fun initializeViews() {
        btnBack = findViewById(R.id.btnBack)
        btnStartService = findViewById(R.id.btnStartService)
        btnStopService = findViewById(R.id.btnStopService)
        btnAccessibility = findViewById(R.id.btnAccessibility)

        etMinimumFare = findViewById(R.id.etMinimumFare)

        tvServiceStatus = findViewById(R.id.tvServiceStatus)
        tvServiceInfo = findViewById(R.id.tvServiceInfo)
    }

    private fun loadSavedFare() {
        // With the empty default and the isNullOrEmpty check, the field keeps its layout text when
        // no fare was ever saved.
        val savedFare = preferences.getString("minimum_fare", "")

        if (!savedFare.isNullOrEmpty()) {
            etMinimumFare.setText(savedFare)
        }
    }

    private fun startServiceFlow() {
        val fareText = etMinimumFare.text.toString().trim()

        if (fareText.isEmpty()) {
            etMinimumFare.error = "Enter minimum fare"
            etMinimumFare.requestFocus()

            Toast.makeText(
                this,
                "Please enter minimum fare.",
                Toast.LENGTH_SHORT
            ).show()

            return
        }

        // "abc" gives null, and "0" or "-5" parse but fail the positive check, while "12.50" gives
        // 12.5 and passes. Nothing is saved yet; the fare is stored only after the subscription is
        // confirmed.
        val fare = fareText.toDoubleOrNull()

        if (fare == null || fare <= 0) {
            etMinimumFare.error = "Enter a valid fare"
            etMinimumFare.requestFocus()

            Toast.makeText(
                this,
                "Please enter a valid minimum fare.",
                Toast.LENGTH_SHORT
            ).show()

            return
        }

        // The server decides whether the subscription allows the service to start.
        checkSubscriptionBeforeStart()
    }

    private fun checkSubscriptionBeforeStart() {
        val authToken = preferences.getString("auth_token", null)

        // Without a token, the flow stops before any network call, and the start button is left
        // enabled.
        if (authToken.isNullOrBlank()) {
            Toast.makeText(
                this,
                "Please login again.",
                Toast.LENGTH_LONG
            ).show()

            return
        }

        // Disabled so that a second tap cannot start a parallel check. Every outcome below,
        // including the catch, enables it again.
        btnStartService.isEnabled = false
        tvServiceInfo.text = "Checking subscription..."

        // The request runs off the main thread, where network calls throw
        // NetworkOnMainThreadException, and every view change is posted back through
        // runOnUiThread.
        Thread {
            var connection: HttpURLConnection? = null

            try {
                val url = URL("${ApiConfig.BASE_URL}/subscription/status")

                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("Authorization", "Bearer $authToken")

                val responseCode = connection.responseCode

                // For a non-2xx status the body comes from errorStream, which can be null, and
                // responseText is then "".
                val stream = if (responseCode in 200..299) {
                    connection.inputStream
                } else {
                    connection.errorStream
                }

                val responseText = stream?.bufferedReader()?.use {
                    it.readText()
                } ?: ""

                // A 401 only shows a toast. The stored token is kept, and the running flag is not
                // touched.
                if (responseCode == 401) {
                    runOnUiThread {
                        btnStartService.isEnabled = true
                        updateServiceUi()

                        Toast.makeText(
                            this,
                            "Session expired. Please login again.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } else if (responseCode in 200..299) {
                    // Parsed off the UI thread so a malformed body ends up in the catch below.
                    val json = JSONObject(responseText)

                    // Missing keys default to false. For example, {"success":true} with no
                    // has_active_subscription key takes the inactive-subscription path.
                    val success = json.optBoolean("success", false)
                    val hasActiveSubscription = json.optBoolean(
                        "has_active_subscription",
                        false
                    )

                    runOnUiThread {
                        btnStartService.isEnabled = true

                        if (!success) {
                            updateServiceUi()

                            Toast.makeText(
                                this,
                                "Unable to verify subscription.",
                                Toast.LENGTH_LONG
                            ).show()

                            return@runOnUiThread
                        }

                        if (!hasActiveSubscription) {
                            // Clearing the flag makes updateServiceUi show the stopped state, even
                            // if an earlier start had set it.
                            preferences
                                .edit()
                                .putBoolean("service_running", false)
                                .apply()

                            updateServiceUi()

                            // Must come after updateServiceUi, which writes its own text into
                            // tvServiceInfo and would overwrite this message.
                            tvServiceInfo.text =
                                "Active subscription is required to run ValteRix."

                            Toast.makeText(
                                this,
                                "Your subscription is expired or inactive.",
                                Toast.LENGTH_LONG
                            ).show()

                            return@runOnUiThread
                        }

                        continueAfterSubscriptionCheck()
                    }
                } else {
                    runOnUiThread {
                        btnStartService.isEnabled = true
                        updateServiceUi()

                        Toast.makeText(
                            this,
                            "Unable to check subscription. Please try again.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } catch (exception: Exception) {
                // Catches connection failures, timeouts and the JSONException raised when a 2xx
                // body is not a JSON object.
                runOnUiThread {
                    btnStartService.isEnabled = true
                    updateServiceUi()

                    Toast.makeText(
                        this,
                        "Subscription check failed. Please try again.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } finally {
                // Runs on every path, including after an exception, so the connection is always
                // released.
                connection?.disconnect()
            }
        }.start()
    }

    private fun continueAfterSubscriptionCheck() {
        // The text is read and validated again, because the field stays editable and may have
        // changed while the check was running.
        val fareText = etMinimumFare.text.toString().trim()
        val fare = fareText.toDoubleOrNull()

        if (fare == null || fare <= 0) {
            etMinimumFare.error = "Enter a valid fare"
            etMinimumFare.requestFocus()

            Toast.makeText(
                this,
                "Please enter a valid minimum fare.",
                Toast.LENGTH_SHORT
            ).show()

            return
        }

        // Saved before any permission prompt, so that the launcher callback, which goes straight
        // to continueStartService, still finds the fare for the service intent.
        preferences
            .edit()
            .putString("minimum_fare", fareText)
            .apply()

        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so below that
        // level this step is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val notificationPermissionGranted =
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED

            if (!notificationPermissionGranted) {
                notificationPermissionLauncher.launch(
                    Manifest.permission.POST_NOTIFICATIONS
                )

                return
            }
        }

        continueStartService()
    }

    private fun continueStartService() {
        // Opens the overlay settings screen and returns. Nothing resumes by itself, so the user
        // must tap start again, which repeats the subscription check.
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(
                this,
                "Please allow Display over other apps.",
                Toast.LENGTH_LONG
            ).show()

            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")
            )

            startActivity(intent)
            return
        }

        // On success or failure the method returns, so the service cannot start until the app is
        // exempt. The catch covers devices with no screen for this request, and the toast then
        // asks the user to do it by hand.
        if (!isBatteryOptimizationIgnored()) {
            try {
                val intent = Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                )

                intent.data = Uri.parse("package:$packageName")

                startActivity(intent)
            } catch (exception: Exception) {
                Toast.makeText(
                    this,
                    "Please disable battery optimization for ValteRix.",
                    Toast.LENGTH_LONG
                ).show()
            }

            return
        }

        startValteRixForegroundService()
    }

    private fun startValteRixForegroundService() {
        // The "0" fallback applies only if no fare was ever stored. On the normal path,
        // continueAfterSubscriptionCheck has just saved the validated text, which is passed on as
        // a string extra.
        val savedFare = preferences.getString("minimum_fare", "0") ?: "0"

        val serviceIntent = Intent(this, ValteRixForegroundService::class.java)
        serviceIntent.putExtra("minimum_fare", savedFare)
        serviceIntent.action = ValteRixForegroundService.ACTION_START

        // ContextCompat uses startForegroundService on API 26 and above, and plain startService
        // below it.
        ContextCompat.startForegroundService(
            this,
            serviceIntent
        )

        // The flag is set as soon as the start is requested, and the service does not confirm it.
        preferences
            .edit()
            .putBoolean("service_running", true)
            .apply()

        updateServiceUi()

        Toast.makeText(
            this,
            "ValteRix service started.",
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun stopValteRixService() {
        val serviceIntent = Intent(this, ValteRixForegroundService::class.java)
        serviceIntent.action = ValteRixForegroundService.ACTION_STOP

        // The service is sent ACTION_STOP rather than being stopped directly, so it performs its
        // own shutdown. The flag below is cleared whatever the service does.
        startService(serviceIntent)

        preferences
            .edit()
            .putBoolean("service_running", false)
            .apply()

        updateServiceUi()

        Toast.makeText(
            this,
            "ValteRix service stopped.",
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun updateServiceUi() {
        // A missing flag means stopped, so a fresh install shows the start button.
        val isRunning = preferences.getBoolean("service_running", false)

        if (isRunning) {
            btnStartService.visibility = View.GONE
            btnStopService.visibility = View.VISIBLE

            // The fare field is locked while the service is running, so the stored fare cannot be
            // edited under a running service.
            etMinimumFare.isEnabled = false

            tvServiceStatus.text = "● Service is running"
            tvServiceStatus.setTextColor(
                ContextCompat.getColor(this, android.R.color.holo_green_dark)
            )

            tvServiceInfo.text = "ValteRix is running in the background."
        } else {
            btnStartService.visibility = View.VISIBLE
            btnStopService.visibility = View.GONE

            etMinimumFare.isEnabled = true

            tvServiceStatus.text = "Service is currently stopped"
            tvServiceStatus.setTextColor(
                ContextCompat.getColor(this, android.R.color.darker_gray)
            )

            tvServiceInfo.text = "ValteRix will use your selected minimum fare."
        }
    }

    private fun openAccessibilitySettings() {
        try {
            val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            startActivity(intent)
        } catch (exception: Exception) {
            Toast.makeText(
                this,
                "Unable to open Accessibility Settings.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun updateAccessibilityUi() {
        val enabled = isAccessibilityServiceEnabled()

        if (enabled) {
            btnAccessibility.text = "ACCESSIBILITY ENABLED"
        } else {
            btnAccessibility.text = "ENABLE ACCESSIBILITY"
        }
    }

    private fun isAccessibilityServiceEnabled(): Boolean {
        val expectedComponent = ComponentName(
            this,
            ValteRixAccessibilityService::class.java
        ).flattenToString()

        // The setting is a colon-separated list of flattened component names. When no service is
        // enabled it is null, and the method returns false.
        val enabledServices = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false

        // Each entry is compared without regard to case. For example,
        // "a/b.X:com.valterix.app/com.valterix.app.ValteRixAccessibilityService" splits into two
        // entries, and the second one matches.
        return enabledServices.split(":").any {
            it.equals(expectedComponent, ignoreCase = true)
        }
    }

    private fun isBatteryOptimizationIgnored(): Boolean {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager

        return powerManager.isIgnoringBatteryOptimizations(packageName)
    }

    override fun onResume() {
        super.onResume()
        // Registered here and removed in onPause, so broadcasts reach the screen only while it is
        // visible. RECEIVER_NOT_EXPORTED limits it to broadcasts sent from inside the app. The two
        // calls must stay paired, because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        ContextCompat.registerReceiver(
            this,
            subscriptionExpiredReceiver,
            IntentFilter(ValteRixForegroundService.ACTION_SUBSCRIPTION_EXPIRED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Redraws on each return, for example from the accessibility or overlay settings, since
        // the stored flag or the enabled services may have changed while the screen was hidden.
        updateServiceUi()
        updateAccessibilityUi()
    }

    override fun onPause() {
        unregisterReceiver(subscriptionExpiredReceiver)
        super.onPause()
    }
}
