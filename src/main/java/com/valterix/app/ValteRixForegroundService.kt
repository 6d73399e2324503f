/*
 * Runs as a foreground service that shows an ongoing notification with the minimum fare it was
 * started with, and polls a subscription status endpoint every two minutes while it runs. Start
 * and stop arrive as intent actions at onStartCommand. Start posts the notification and begins a
 * Handler loop on the main thread. Each tick first checks an expiry time stored locally and
 * otherwise asks the server on a background thread. Shared preferences hold the auth token, the
 * last end time from the server and a service_running flag; when the subscription is inactive or
 * past its end, the service clears that flag, broadcasts an expiry action, removes its
 * notification and stops itself.
 */
package com.valterix.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import org.json.JSONObject

class ValteRixForegroundService : Service() {

    /**
     * Bound to the main looper, so the polling runnable and every stop posted back from the
     * network thread run on the main thread, the only thread that reads or writes
     * subscriptionCheckRunnable.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the pending polling task, or null when monitoring is off; a running tick compares
     * itself against this reference to learn whether it was cancelled.
     */
    private var subscriptionCheckRunnable: Runnable? = null

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground posts a notification on it, and onCreate
        // runs before the first onStartCommand.
        createNotificationChannel()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        // A null intent, as on a sticky restart, or an unknown action does nothing here but still
        // returns START_STICKY.
        when (intent?.action) {
            ACTION_START -> {
                // A missing extra shows as a fare of "0" in the notification text.
                val minimumFare = intent.getStringExtra("minimum_fare") ?: "0"
                startValteRixService(minimumFare)
                startSubscriptionMonitoring()
            }

            ACTION_STOP -> {
                stopSubscriptionMonitoring()
                stopForeground(STOP_FOREGROUND_REMOVE)
                // The same flag is cleared in stopBecauseSubscriptionExpired, so it reads false
                // after either kind of stop.
                getSharedPreferences("ValteRixPrefs", MODE_PRIVATE)
                    .edit()
                    .putBoolean("service_running", false)
                    .apply()
                stopSelf()
            }
        }

        return START_STICKY
    }

    private fun startValteRixService(minimumFare: String) {
        val notification = createNotification(minimumFare)
        startForeground(NOTIFICATION_ID, notification)
    }

    private fun startSubscriptionMonitoring() {
        // Cancels any earlier loop, so repeated START commands leave only one runnable pending.
        stopSubscriptionMonitoring()

        // The first check runs at once and the runnable only after one interval. A start at 0 s
        // checks at 0 s, 120 s, 240 s and so on.
        checkSubscription()

        subscriptionCheckRunnable = object : Runnable {
            override fun run() {
                // This call can stop the service synchronously on local expiry, which nulls the
                // field, so the identity check below then skips rescheduling.
                checkSubscription()
                // Reschedule only while monitoring has not been stopped meanwhile
                if (subscriptionCheckRunnable === this) {
                    handler.postDelayed(
                        this,
                        SUBSCRIPTION_CHECK_INTERVAL
                    )
                }
            }
        }

        handler.postDelayed(
            subscriptionCheckRunnable!!,
            SUBSCRIPTION_CHECK_INTERVAL
        )
    }

    private fun stopSubscriptionMonitoring() {
        // Removes only the pending post; a tick already running finishes but sees the null field
        // and does not post again.
        subscriptionCheckRunnable?.let {
            handler.removeCallbacks(it)
        }

        subscriptionCheckRunnable = null
    }

    private fun checkSubscription() {
        // Runs on the calling main thread and stops without any network call once the stored
        // expiry is reached.
        if (isLocallyExpired()) {
            Log.d(TAG, "Local subscription expiry reached.")
            stopBecauseSubscriptionExpired()
            return
        }

        // Each check opens its own thread for blocking I/O; only the outcomes that stop the
        // service are posted back to the main thread.
        Thread {
            var connection: HttpURLConnection? = null

            try {
                val prefs =
                    getSharedPreferences("ValteRixPrefs", MODE_PRIVATE)

                val authToken =
                    prefs.getString("auth_token", "") ?: ""

                // With no token nothing is checked and the service keeps running.
                if (authToken.isEmpty()) {
                    Log.d(TAG, "Auth token not available.")
                    return@Thread
                }

                val url = URL(
                    "${ApiConfig.BASE_URL}/subscription/status"
                )

                connection =
                    (url.openConnection() as HttpURLConnection).apply {
                        requestMethod = "GET"
                        setRequestProperty("Accept", "application/json")
                        setRequestProperty(
                            "Authorization",
                            "Bearer $authToken"
                        )
                        connectTimeout = 15000
                        readTimeout = 15000
                    }

                val statusCode =
                    connection.responseCode

                // A 401, any other non-2xx code, an empty body or success=false only log and leave
                // the service running.
                if (statusCode == 401) {
                    Log.d(TAG, "Authentication failed.")
                    return@Thread
                }

                if (statusCode !in 200..299) {
                    Log.d(TAG, "Subscription API error: $statusCode")
                    return@Thread
                }

                val responseText =
                    connection.inputStream.bufferedReader().use {
                        it.readText()
                    }

                if (responseText.isEmpty()) {
                    return@Thread
                }

                val root =
                    JSONObject(responseText)

                val successValue =
                    root.optBoolean("success", false)

                // A missing "success" key defaults to false and counts as failure.
                if (!successValue) {
                    Log.d(TAG, "Subscription API returned success=false.")
                    return@Thread
                }

                val hasActiveSubscription =
                    root.optBoolean(
                        "has_active_subscription",
                        false
                    )

                // A missing "has_active_subscription" key also defaults to false, so it stops the
                // service.
                if (!hasActiveSubscription) {
                    Log.d(TAG, "Subscription expired/inactive.")

                    runOnMainThread {
                        stopBecauseSubscriptionExpired()
                    }

                    return@Thread
                }

                // With no subscription object or no ends_at, nothing is saved and any earlier
                // stored expiry stays in force.
                val subscription =
                    root.optJSONObject("subscription")
                        ?: run {
                            Log.d(TAG, "Subscription active.")
                            return@Thread
                        }

                val endsAt =
                    subscription.optString("ends_at", "")

                if (endsAt.isEmpty()) {
                    Log.d(TAG, "Subscription active.")
                    return@Thread
                }

                // Saved before the comparison so later ticks can stop through isLocallyExpired
                // without a network call.
                saveSubscriptionExpiry(endsAt)

                // An unparsable ends_at is logged in saveSubscriptionExpiry and yields false here,
                // so the service continues.
                if (isExpiryPassed(endsAt)) {
                    Log.d(TAG, "Server subscription expiry time already passed.")

                    runOnMainThread {
                        stopBecauseSubscriptionExpired()
                    }
                    return@Thread
                }

                Log.d(TAG, "Subscription active.")
            } catch (ex: Exception) {
                Log.e(TAG, "Subscription check failed.", ex)
            } finally {
                // Runs on every exit path, including the early returns after the connection was
                // opened.
                connection?.disconnect()
            }
        }.start()
    }

    private fun saveSubscriptionExpiry(endsAt: String) {
        try {
            // Instant.parse accepts only ISO-8601 instant text ending in Z; other forms throw and
            // are caught below.
            val expiryMillis =
                Instant.parse(endsAt).toEpochMilli()

            getSharedPreferences("ValteRixPrefs", MODE_PRIVATE)
                .edit()
                .putLong(
                    "subscription_expiry_millis",
                    expiryMillis
                )
                .apply()

            Log.d(TAG, "Subscription expiry saved: $expiryMillis")
        } catch (ex: Exception) {
            Log.e(TAG, "Unable to parse subscription expiry.", ex)
        }
    }

    private fun isLocallyExpired(): Boolean {
        val prefs =
            getSharedPreferences("ValteRixPrefs", MODE_PRIVATE)

        val expiryMillis =
            prefs.getLong("subscription_expiry_millis", 0L)

        // 0 is the default when nothing was saved, so values of 0 or less mean no known expiry,
        // not expired.
        if (expiryMillis <= 0L) {
            return false
        }

        // Uses >=, so reaching the stored millisecond itself already counts as expired.
        return System.currentTimeMillis() >= expiryMillis
    }

    private fun isExpiryPassed(endsAt: String): Boolean {
        return try {
            val expiryMillis =
                Instant.parse(endsAt).toEpochMilli()

            System.currentTimeMillis() >= expiryMillis
        } catch (ex: Exception) {
            false
        }
    }

    private fun stopBecauseSubscriptionExpired() {
        Log.d(
            TAG,
            "Stopping ValteRix because subscription expired."
        )

        // Cancels polling first so that no further tick is scheduled once stopping begins.
        stopSubscriptionMonitoring()

        getSharedPreferences("ValteRixPrefs", MODE_PRIVATE)
            .edit()
            .putBoolean("service_running", false)
            .apply()

        // The broadcast carries only the action string and no extras.
        val intent =
            Intent(ACTION_SUBSCRIPTION_EXPIRED)

        sendBroadcast(intent)

        stopForeground(STOP_FOREGROUND_REMOVE)
        // onDestroy then calls stopSubscriptionMonitoring again and finds the field already null.
        stopSelf()
    }

    private fun runOnMainThread(action: () -> Unit) {
        // Runs the action on the main looper, the same thread that owns the polling state.
        handler.post {
            action()
        }
    }

    private fun createNotification(minimumFare: String): Notification {
        val builder = Notification.Builder(
            this,
            CHANNEL_ID
        )

        return builder
            .setContentTitle("ValteRix Service Running")
            .setContentText("Minimum fare: ₹$minimumFare")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()
    }

    private fun createNotificationChannel() {
        val channel =
            NotificationChannel(
                CHANNEL_ID,
                "ValteRix Service",
                NotificationManager.IMPORTANCE_LOW
            )

        channel.description = "ValteRix background service"

        val notificationManager =
            getSystemService(
                NotificationManager::class.java
            )

        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Returning null means clients cannot bind; the service is only started and stopped by
     * intents.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        // Cancels the pending runnable so the main looper stops running checks for a destroyed
        // service.
        stopSubscriptionMonitoring()
        super.onDestroy()
    }

    companion object {
        const val ACTION_START =
            "com.valterix.app.action.START"

        const val ACTION_STOP =
            "com.valterix.app.action.STOP"

        const val ACTION_SUBSCRIPTION_EXPIRED =
            "com.valterix.app.action.SUBSCRIPTION_EXPIRED"

        private const val CHANNEL_ID =
            "valterix_service_channel"

        private const val NOTIFICATION_ID =
            1001

        /**
         * 120000 ms is two minutes between checks.
         */
        private const val SUBSCRIPTION_CHECK_INTERVAL =
            120000L

        private const val TAG =
            "ValteRixForegroundService"
    }
}
