/*
 * Shows the signed-in user's home screen. Its main button is enabled only when the server reports
 * an active subscription, and both buttons stop working when a version check finds the installed
 * build behind. OkHttp callbacks run off the main thread, so every view change is wrapped in
 * runOnUiThread. The subscription check runs in onCreate, again in each onResume, and then every
 * 60 seconds through a self-reposting runnable until onDestroy. The updateRequired and
 * hasActiveSubscription flags carry results from the callbacks to the click listeners.
 */
package com.valterix.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class HomeActivity : AppCompatActivity() {
    private lateinit var tvWelcome: TextView
    private lateinit var tvStatus: TextView
    private lateinit var tvPlanExpiry: TextView
    private lateinit var btnGo: Button
    private lateinit var btnPlan: Button

    /**
     * One client serves the version request and every subscription poll, so connections are reused
     * across calls.
     */
    private val client = OkHttpClient()
    /**
     * Bound to the main looper, so the refresh runnable runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set true once the version check finds the build below the latest or minimum version. While
     * it is true, both click listeners return early and a successful subscription check leaves
     * btnGo disabled.
     */
    private var updateRequired = false

    /**
     * Each run fires one status request and then reposts itself, giving one check every 60 seconds
     * until removeCallbacks cancels the pending post.
     */
    private val subscriptionRefreshRunnable = object : Runnable {
        override fun run() {
            checkSubscription()
            handler.postDelayed(this, 60_000)
        }
    }

    /**
     * Last known subscription result. Network and HTTP failures leave it unchanged, so an active
     * plan survives a transient error. A missing token, a 401 or an explicit no-plan answer clear
     * it.
     */
    private var hasActiveSubscription = false

    /**
     * Renders instants in a fixed +05:30 zone whatever the device zone is, so an instant at 18:30
     * UTC prints as 12:00 AM of the following day.
     */
    private val expiryFormatter = DateTimeFormatter
        .ofPattern("dd MMM yyyy, hh:mm a")
        .withZone(ZoneId.of("Asia/Kolkata"))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_home)

        tvWelcome = findViewById(R.id.tvWelcome)
        tvStatus = findViewById(R.id.tvStatus)
        tvPlanExpiry = findViewById(R.id.tvPlanExpiry)
        btnGo = findViewById(R.id.btnGo)
        btnPlan = findViewById(R.id.btnPlan)

        val prefs = getSharedPreferences("ValteRixPrefs", Context.MODE_PRIVATE)

        // Falls back to "User" when no name was saved.
        val name = prefs.getString("user_name", "User")
        tvWelcome.text = "Welcome, $name"

        // btnGo starts dimmed and disabled until a subscription response enables it.
        btnGo.isEnabled = false
        btnGo.alpha = 0.5f
        tvPlanExpiry.visibility = View.GONE

        // The two requests run concurrently, so the subscription result may land before
        // updateRequired is set. For that reason the listeners check updateRequired again at click
        // time.
        checkAppUpdate()
        checkSubscription()
        startSubscriptionMonitoring()

        btnGo.setOnClickListener {
            // Clicks are ignored while an update is pending, which leaves the non-cancelable
            // dialog as the only way forward.
            if (updateRequired) {
                return@setOnClickListener
            }

            if (hasActiveSubscription) {
                openServicePage()
            } else {
                Toast.makeText(
                    this,
                    "Active subscription is required.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        btnPlan.setOnClickListener {
            if (updateRequired) {
                return@setOnClickListener
            }

            openPlansPage()
        }
    }

    /**
     * Removing first means repeated calls, such as onCreate followed by onResume on first launch,
     * leave a single pending refresh instead of stacking several 60-second loops.
     */
    private fun startSubscriptionMonitoring() {
        handler.removeCallbacks(subscriptionRefreshRunnable)
        handler.postDelayed(subscriptionRefreshRunnable, 60_000)
    }

    private fun stopSubscriptionMonitoring() {
        handler.removeCallbacks(subscriptionRefreshRunnable)
    }

    /**
     * Fetches version info and, if the installed version is below latest_version or min_version,
     * flags the update and shows a non-cancelable dialog. A failed request, a non-2xx status, an
     * empty body or unparsable JSON all leave the app unblocked.
     */
    private fun checkAppUpdate() {
        val request = Request.Builder()
            .url(ApiConfig.APP_VERSION_URL)
            .addHeader("Accept", "application/json")
            .get()
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    /**
                     * If the version check fails,
                     * do not block the app.
                     */
                    updateRequired = false
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body?.string()

                // Returning here without touching updateRequired leaves it at its default of
                // false.
                if (!response.isSuccessful || responseBody.isNullOrEmpty()) {
                    return
                }

                try {
                    val json = JSONObject(responseBody)

                    val latestVersion = json.optString("latest_version", "")
                    val minVersion = json.optString("min_version", "")
                    val updateMessage = json.optString(
                        "update_message",
                        "A new version of ValteRix is available. Please update to continue."
                    )
                    val updateUrl = json.optString("update_url", "")

                    // Without a latest version nothing is compared, even when min_version is
                    // present.
                    if (latestVersion.isEmpty()) {
                        return
                    }

                    val currentVersion = getCurrentAppVersion()

                    val isOlderThanLatest = isVersionLower(
                        current = currentVersion,
                        required = latestVersion
                    )

                    val isOlderThanMinimum = if (minVersion.isNotEmpty()) {
                        isVersionLower(
                            current = currentVersion,
                            required = minVersion
                        )
                    } else {
                        false
                    }

                    // Being below latest is enough on its own to force the dialog, so min_version
                    // only changes the outcome when it is higher than latest_version.
                    if (isOlderThanLatest || isOlderThanMinimum) {
                        // Set on the OkHttp callback thread, before the dialog is posted to the UI
                        // thread.
                        updateRequired = true

                        runOnUiThread {
                            showUpdateDialog(
                                latestVersion = latestVersion,
                                message = updateMessage,
                                updateUrl = updateUrl,
                                forceUpdate = true
                            )
                        }
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        updateRequired = false
                    }
                }
            }
        })
    }

    /**
     * Falls back to "0.0.0" when versionName is null or the lookup throws, so any published
     * version with a nonzero field compares as newer.
     */
    private fun getCurrentAppVersion(): String {
        return try {
            packageManager
                .getPackageInfo(packageName, 0)
                .versionName
                ?: "0.0.0"
        } catch (e: Exception) {
            "0.0.0"
        }
    }

    /**
     * Compares dot-separated numeric versions field by field, padding the shorter one with zeros.
     * For "1.2" against "1.2.1" the third field is 0 versus 1, so it returns true. Fields that are
     * not plain integers are dropped before comparing, so "1.2-beta" is read as just [1].
     */
    private fun isVersionLower(
        current: String,
        required: String
    ): Boolean {
        val currentParts = current.split(".").mapNotNull { it.toIntOrNull() }
        val requiredParts = required.split(".").mapNotNull { it.toIntOrNull() }

        val maxLength = maxOf(currentParts.size, requiredParts.size)

        for (i in 0 until maxLength) {
            val currentValue = currentParts.getOrElse(i) { 0 }
            val requiredValue = requiredParts.getOrElse(i) { 0 }

            if (currentValue < requiredValue) {
                return true
            }

            if (currentValue > requiredValue) {
                return false
            }
        }

        // Every field matched, so the versions are equal and current is not lower.
        return false
    }

    private fun showUpdateDialog(
        latestVersion: String,
        message: String,
        updateUrl: String,
        forceUpdate: Boolean
    ) {
        // The response can arrive after the activity has started closing, and a dialog cannot be
        // shown on a finishing or destroyed window.
        if (isFinishing || isDestroyed) {
            return
        }

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Update Required")
        builder.setMessage(
            "$message\n\nLatest version: $latestVersion"
        )

        // Tapping dismisses the dialog after openUpdateUrl runs, but updateRequired stays true, so
        // both buttons remain inert.
        builder.setPositiveButton("UPDATE NOW") { _, _ ->
            openUpdateUrl(updateUrl)
        }

        val dialog = builder.create()

        /**
         * User cannot cancel.
         * User must tap UPDATE NOW.
         */
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        dialog.show()
    }

    /**
     * A blank URL and a missing app to handle the intent both end in a toast instead of a crash.
     */
    private fun openUpdateUrl(updateUrl: String) {
        if (updateUrl.isBlank()) {
            Toast.makeText(
                this,
                "Update link is not available.",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl))
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(
                this,
                "Unable to open update link.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Reads the token on every call, so the next refresh picks up a token changed elsewhere.
     * Without a token no request is made and the screen switches to the logged-out state.
     */
    private fun checkSubscription() {
        val prefs = getSharedPreferences("ValteRixPrefs", Context.MODE_PRIVATE)
        val token = prefs.getString("auth_token", null)

        if (token.isNullOrEmpty()) {
            runOnUiThread {
                hasActiveSubscription = false
                tvStatus.text = "Login required"
                tvPlanExpiry.text = ""
                tvPlanExpiry.visibility = View.GONE
                btnGo.isEnabled = false
                btnGo.alpha = 0.5f
            }
            return
        }

        val request = Request.Builder()
            .url("${ApiConfig.BASE_URL}/subscription/status")
            .addHeader("Accept", "application/json")
            .addHeader("Authorization", "Bearer $token")
            .get()
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    // Only a screen that was not already active switches to the error state, so an
                    // active plan stays visible during a network outage.
                    if (!hasActiveSubscription) {
                        tvStatus.text = "Unable to check plan"
                        tvPlanExpiry.visibility = View.GONE
                        btnGo.isEnabled = false
                        btnGo.alpha = 0.5f
                    }
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()

                // Checked before the generic failure branch so that an expired token always clears
                // the active state, which the generic branch would keep.
                if (response.code == 401) {
                    runOnUiThread {
                        hasActiveSubscription = false
                        tvStatus.text = "Session expired"
                        tvPlanExpiry.text = ""
                        tvPlanExpiry.visibility = View.GONE
                        btnGo.isEnabled = false
                        btnGo.alpha = 0.5f

                        Toast.makeText(
                            this@HomeActivity,
                            "Login session expired. Please login again.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    return
                }

                if (!response.isSuccessful || body.isNullOrEmpty()) {
                    runOnUiThread {
                        if (!hasActiveSubscription) {
                            tvStatus.text = "Unable to check plan"
                            tvPlanExpiry.visibility = View.GONE
                            btnGo.isEnabled = false
                            btnGo.alpha = 0.5f
                        }
                    }
                    return
                }

                try {
                    val json = JSONObject(body)
                    // A missing field counts as no subscription.
                    val hasSubscription = json.optBoolean("has_active_subscription", false)

                    if (hasSubscription) {
                        val subscription = json.optJSONObject("subscription")
                        // Falls back to "Active" both when the subscription object is missing and
                        // when it has no plan field.
                        val planName = subscription?.optString("plan", "Active") ?: "Active"
                        val endsAt = subscription?.optString("ends_at", "") ?: ""

                        runOnUiThread {
                            hasActiveSubscription = true
                            tvStatus.text = "$planName • Active"

                            // The expiry line shows only when ends_at is present and parses as an
                            // ISO-8601 instant.
                            if (endsAt.isNotEmpty()) {
                                val formattedExpiry = formatExpiryDate(endsAt)

                                if (formattedExpiry != null) {
                                    tvPlanExpiry.text = "Ends: $formattedExpiry"
                                    tvPlanExpiry.visibility = View.VISIBLE
                                } else {
                                    tvPlanExpiry.text = ""
                                    tvPlanExpiry.visibility = View.GONE
                                }
                            } else {
                                tvPlanExpiry.text = ""
                                tvPlanExpiry.visibility = View.GONE
                            }

                            // A pending update keeps btnGo disabled even with an active plan.
                            if (!updateRequired) {
                                btnGo.isEnabled = true
                                btnGo.alpha = 1.0f
                            }
                        }
                    } else {
                        runOnUiThread {
                            hasActiveSubscription = false
                            tvStatus.text = "No active plan"
                            tvPlanExpiry.text = ""
                            tvPlanExpiry.visibility = View.GONE
                            btnGo.isEnabled = false
                            btnGo.alpha = 0.5f

                            // With no plan, the plans screen opens directly. It opens again on any
                            // later check that still finds no plan while no update is pending.
                            if (!updateRequired) {
                                openPlansPage()
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Malformed JSON disables btnGo and shows a short toast.
                    runOnUiThread {
                        tvStatus.text = "Unable to check plan"
                        tvPlanExpiry.visibility = View.GONE
                        btnGo.isEnabled = false
                        btnGo.alpha = 0.5f

                        Toast.makeText(
                            this@HomeActivity,
                            "Invalid subscription response",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        })
    }

    /**
     * Returns null for anything Instant.parse rejects, such as a timestamp with no zone
     * designator, so the caller hides the expiry line.
     */
    private fun formatExpiryDate(isoDate: String): String? {
        return try {
            val instant = Instant.parse(isoDate)
            expiryFormatter.format(instant)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Rechecks on each return to the screen, for example back from the plans or service page, and
     * restarts the one-minute cycle from now.
     */
    override fun onResume() {
        super.onResume()

        checkSubscription()
        startSubscriptionMonitoring()
    }

    private fun openPlansPage() {
        val intent = Intent(this, PlansActivity::class.java)
        startActivity(intent)
    }

    private fun openServicePage() {
        val intent = Intent(this, ServiceActivity::class.java)
        startActivity(intent)
    }

    /**
     * Stopping before super cancels the pending refresh, so the runnable, which refers to this
     * activity, does not fire after destruction.
     */
    override fun onDestroy() {
        stopSubscriptionMonitoring()
        super.onDestroy()
    }
}
