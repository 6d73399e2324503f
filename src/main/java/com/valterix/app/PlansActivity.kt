/*
 * Shows the subscription plans fetched from the server as cards, with a free trial that is
 * activated in the app and paid plans that open a prefilled WhatsApp chat. onCreate calls
 * loadFreeTrialStatus, which always ends by calling loadPlans. loadPlans then calls addPlanCard
 * once for each plan in the response. The freeTrialUsed flag is the shared state between these
 * steps: addPlanCard reads it to build the trial card, so the status check must finish before the
 * plans are requested. OkHttp callbacks arrive off the main thread, so every view change is posted
 * through runOnUiThread.
 */
package com.valterix.app

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

class PlansActivity : AppCompatActivity() {

    /**
     * One client serves all three requests. Each call is enqueued asynchronously, so none of them
     * blocks the UI thread.
     */
    private val client = OkHttpClient()

    private lateinit var plansContainer: LinearLayout
    private lateinit var btnWhatsappHelp: CardView

    /**
     * Digits placed into the chat URL by openWhatsApp, so every support message, whether help or a
     * plan request, goes to this one number.
     */
    private val whatsappNumber = "910000000000"
    /**
     * Defaults to false, so with no token, a failed check or an unreadable reply the trial card
     * shows as available. It is set by loadFreeTrialStatus and activateFreeTrial and read only
     * when cards are built.
     */
    private var freeTrialUsed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_plans)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        // The enabled callback makes system back finish the screen the same way the toolbar back
        // button does.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
            }
        })

        plansContainer = findViewById(R.id.plansContainer)
        btnWhatsappHelp = findViewById(R.id.btnWhatsappHelp)

        btnWhatsappHelp.setOnClickListener {
            openWhatsAppHelp()
        }

        // Plans are not requested directly here, because each card's text and button state depend
        // on the trial flag that this call settles first.
        loadFreeTrialStatus()
    }

    private fun openWhatsAppHelp() {
        val message =
            "Hello ValteRix Support, I need help with my subscription."

        openWhatsApp(message)
    }

    /**
     * Builds a multi-line request from the card's values and the stored user details. A missing
     * name becomes "User" and a missing phone an empty line, so the message is still sent without
     * login data.
     */
    private fun openWhatsAppForPlan(
        planName: String,
        planPrice: String,
        durationDays: Int
    ) {
        // The same preferences file and keys are read in loadFreeTrialStatus and activateFreeTrial
        // for the auth token.
        val prefs = getSharedPreferences("ValteRixPrefs", MODE_PRIVATE)

        val userName = prefs.getString("user_name", "User") ?: "User"
        val userPhone = prefs.getString("user_phone", "") ?: ""

        val message =
            "Hello ValteRix Support 👋\n\n" +
                    "I want to subscribe to a plan.\n\n" +
                    "Plan: $planName\n" +
                    "Price: ₹$planPrice\n" +
                    "Duration: $durationDays Days\n\n" +
                    "Customer Name: $userName\n" +
                    "Mobile: $userPhone\n\n" +
                    "Please share the payment details."

        openWhatsApp(message)
    }

    private fun openWhatsApp(message: String) {
        // Uri.encode percent-escapes newlines, emoji and the rupee sign, so the whole message
        // stays one query parameter.
        val url =
            "https://wa.me/$whatsappNumber?text=" + Uri.encode(message)

        // If no installed app can handle the VIEW intent, startActivity throws; the catch turns
        // that into a toast instead of a crash.
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(
                this,
                "WhatsApp is not available on this device.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Whatever happens, loadPlans runs once per call: no token, a network failure, a non-2xx or
     * empty reply and a parse error all fall back to treating the trial as unused.
     */
    private fun loadFreeTrialStatus() {
        val prefs = getSharedPreferences("ValteRixPrefs", MODE_PRIVATE)
        val token = prefs.getString("auth_token", null)

        if (token.isNullOrBlank()) {
            freeTrialUsed = false
            loadPlans()
            return
        }

        val request = Request.Builder()
            .url("${ApiConfig.BASE_URL}/subscription/free-trial-status")
            .addHeader("Accept", "application/json")
            .addHeader("Authorization", "Bearer $token")
            .get()
            .build()

        client.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    freeTrialUsed = false
                    loadPlans()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // string() consumes the response body, so it is read once here and reused for both
                // the check and the parse.
                val body = response.body?.string()

                if (!response.isSuccessful || body.isNullOrEmpty()) {
                    runOnUiThread {
                        freeTrialUsed = false
                        loadPlans()
                    }
                    return
                }

                try {
                    val json = JSONObject(body)

                    // The flag is taken from the reply only when success is true. For example,
                    // {"success":false,"free_trial_used":true} still yields false.
                    freeTrialUsed =
                        if (json.optBoolean("success", false)) {
                            json.optBoolean("free_trial_used", false)
                        } else {
                            false
                        }
                } catch (e: Exception) {
                    freeTrialUsed = false
                }

                // loadPlans is posted to the UI thread so that its later view work starts from the
                // main thread, as in the other branches.
                runOnUiThread {
                    loadPlans()
                }
            }
        })
    }

    /**
     * Sends no Authorization header. When the request fails, the cards already on screen stay,
     * because the container is cleared only after a successful, parsed reply.
     */
    private fun loadPlans() {
        val request = Request.Builder()
            .url("${ApiConfig.BASE_URL}/plans")
            .addHeader("Accept", "application/json")
            .get()
            .build()

        client.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(
                        this@PlansActivity,
                        "Unable to load plans. Check your internet connection.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()

                if (!response.isSuccessful || body.isNullOrEmpty()) {
                    runOnUiThread {
                        Toast.makeText(
                            this@PlansActivity,
                            "Unable to load plans.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    return
                }

                try {
                    val json = JSONObject(body)

                    val success = json.optBoolean("success", false)
                    // A reply with success false shows the same message as an empty list, but it
                    // leaves the current cards in place.
                    if (!success) {
                        runOnUiThread {
                            Toast.makeText(
                                this@PlansActivity,
                                "No plans available.",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        return
                    }

                    // optJSONArray gives null when "plans" is absent or not an array, and the UI
                    // block below treats that the same as an empty array.
                    val plans: JSONArray? = json.optJSONArray("plans")

                    runOnUiThread {
                        // Clearing first means a reload, such as the one after trial activation,
                        // replaces the cards instead of duplicating them. An empty list leaves the
                        // container blank.
                        plansContainer.removeAllViews()

                        if (plans == null || plans.length() == 0) {
                            Toast.makeText(
                                this@PlansActivity,
                                "No plans available.",
                                Toast.LENGTH_SHORT
                            ).show()
                            return@runOnUiThread
                        }

                        for (i in 0 until plans.length()) {
                            val plan = plans.getJSONObject(i)

                            // A missing id becomes 0, so that card is never treated as the trial.
                            // The price stays a string and is shown exactly as sent, for example
                            // "499.00". A missing duration shows as 30 days.
                            val planId = plan.optInt("id")
                            val name = plan.optString("name", "Plan")
                            val price = plan.optString("price", "0.00")
                            val durationDays = plan.optInt("duration_days", 30)

                            addPlanCard(
                                planId = planId,
                                planName = name,
                                planPrice = price,
                                durationDays = durationDays
                            )
                        }
                    }

                } catch (e: Exception) {
                    runOnUiThread {
                        Toast.makeText(
                            this@PlansActivity,
                            "Invalid plans response.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        })
    }

    /**
     * Builds one card in code and appends it to plansContainer, stacking title, price line,
     * description and button vertically. All sizes go through dp so they scale with screen
     * density.
     */
    private fun addPlanCard(
        planId: Int,
        planName: String,
        planPrice: String,
        durationDays: Int
    ) {
        val card = CardView(this)

        val cardParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        cardParams.setMargins(dp(24), dp(10), dp(24), dp(10))
        card.layoutParams = cardParams

        card.radius = dp(20).toFloat()
        card.cardElevation = dp(3).toFloat()
        card.setCardBackgroundColor(Color.WHITE)

        val content = LinearLayout(this)
        content.orientation = LinearLayout.VERTICAL
        content.setPadding(dp(22), dp(22), dp(22), dp(22))

        val title = TextView(this)
        title.text = planName
        title.setTextColor(Color.rgb(17, 17, 17))
        title.textSize = 22f
        title.setTypeface(null, Typeface.BOLD)
        content.addView(title)

        val price = TextView(this)
        // With price "499.00" and 30 days this reads "₹499.00 / 30 Days".
        price.text = "₹$planPrice / $durationDays Days"
        price.setTextColor(Color.rgb(17, 17, 17))
        price.textSize = 18f
        price.setTypeface(null, Typeface.BOLD)

        val priceParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        priceParams.topMargin = dp(8)
        price.layoutParams = priceParams
        content.addView(price)

        // Plan id 1 is the free trial
        val description = TextView(this)
        // Only the trial card changes its description with the flag; every other plan gets the
        // same fixed line.
        description.text =
            if (planId == 1) {
                if (freeTrialUsed) {
                    "Free Trial already used"
                } else {
                    "24 hours free trial"
                }
            } else {
                "ValteRix auto-accept service"
            }

        description.setTextColor(Color.rgb(119, 119, 119))
        description.textSize = 14f

        val descriptionParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        descriptionParams.topMargin = dp(6)
        description.layoutParams = descriptionParams
        content.addView(description)

        val button = AppCompatButton(this)

        // Only the used trial gets a disabled, half-transparent button, so every paid plan stays
        // tappable.
        if (planId == 1 && freeTrialUsed) {
            button.text = "Free Trial Used"
            button.isEnabled = false
            button.alpha = 0.5f
        } else {
            button.text = "Subscribe"
            button.isEnabled = true
            button.alpha = 1.0f
        }

        button.setTextColor(Color.WHITE)
        button.textSize = 15f
        button.setTypeface(null, Typeface.BOLD)
        // Only the background is swapped for the drawable; the text colour and size set above stay
        // in effect.
        button.background = getDrawable(R.drawable.bg_plan_button)

        val buttonParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(52)
        )
        buttonParams.topMargin = dp(18)
        button.layoutParams = buttonParams

        // The lambda captures this card's values. A tap on the trial card posts to the server,
        // while any other card opens WhatsApp with that plan's name, price and duration.
        button.setOnClickListener {
            if (planId == 1) {
                activateFreeTrial(button)
            } else {
                openWhatsAppForPlan(
                    planName = planName,
                    planPrice = planPrice,
                    durationDays = durationDays
                )
            }
        }

        content.addView(button)

        card.addView(content)
        plansContainer.addView(card)
    }

    /**
     * Needs a stored token. The button is disabled at once so repeated taps cannot send a second
     * request. On success the flag is set and all cards are rebuilt. A server refusal locks the
     * button, while a network failure, empty body or unparseable reply restores it to "Subscribe".
     */
    private fun activateFreeTrial(button: AppCompatButton) {
        val prefs = getSharedPreferences("ValteRixPrefs", MODE_PRIVATE)
        val token = prefs.getString("auth_token", null)

        if (token.isNullOrBlank()) {
            Toast.makeText(this, "Please login again.", Toast.LENGTH_LONG).show()
            return
        }

        button.isEnabled = false
        button.text = "Activating..."

        // The POST carries an empty body with no media type, since the builder's post needs a body
        // object even when nothing is sent.
        val requestBody = ByteArray(0).toRequestBody(null)

        val request = Request.Builder()
            .url("${ApiConfig.BASE_URL}/subscription/free-trial")
            .addHeader("Accept", "application/json")
            .addHeader("Authorization", "Bearer $token")
            .post(requestBody)
            .build()

        client.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    button.isEnabled = true
                    button.text = "Subscribe"

                    Toast.makeText(
                        this@PlansActivity,
                        "Unable to activate Free Trial. Check your internet connection.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()

                // Unlike loadPlans, this callback parses inside the UI block, so button and flag
                // changes both happen on the main thread. The HTTP status is not checked; an error
                // reply with a JSON body is judged by its success field.
                runOnUiThread {
                    try {
                        if (body.isNullOrEmpty()) {
                            button.isEnabled = true
                            button.text = "Subscribe"

                            Toast.makeText(
                                this@PlansActivity,
                                "Unable to activate Free Trial.",
                                Toast.LENGTH_LONG
                            ).show()
                            return@runOnUiThread
                        }

                        val json = JSONObject(body)
                        val success = json.optBoolean("success", false)

                        if (success) {
                            freeTrialUsed = true

                            Toast.makeText(
                                this@PlansActivity,
                                "Free Trial activated for 24 hours.",
                                Toast.LENGTH_LONG
                            ).show()

                            // Reloading rebuilds every card from the server list. The trial card
                            // then comes back showing "Free Trial used", because the flag is now
                            // true.
                            loadPlans()

                        } else {
                            val message =
                                json.optString(
                                    "message",
                                    "Free Trial has already been used."
                                )

                            // When the field is absent the default is true, so a refusal without
                            // details still marks the trial as used.
                            freeTrialUsed =
                                json.optBoolean("free_trial_used", true)

                            button.text = "Free Trial Used"
                            button.isEnabled = false
                            button.alpha = 0.5f

                            Toast.makeText(
                                this@PlansActivity,
                                message,
                                Toast.LENGTH_LONG
                            ).show()
                        }

                    } catch (e: Exception) {
                        button.isEnabled = true
                        button.text = "Subscribe"

                        Toast.makeText(
                            this@PlansActivity,
                            "Invalid server response.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        })
    }

    /**
     * Multiplies by the screen density and truncates toward zero. For example, dp(24) at density
     * 2.625 gives 63.0, so 63 pixels.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }
}
