/*
 * Decides at launch whether to restore a saved session or show the phone-number login form, and
 * sends the OTP request from that form. onCreate reads the stored token from the "ValteRixPrefs"
 * preferences. A non-empty token starts a background GET of the subscription status with that
 * token as a bearer header; otherwise the login layout is inflated. Both network calls run on a
 * plain Thread and hand results back through runOnUiThread, because Android views may only be
 * touched on the main thread. A successful OTP request opens OtpActivity, while the session check
 * ends in HomeActivity or, on a 401, back at the login form with stored credentials removed.
 */
package com.valterix.app

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

class MainActivity : AppCompatActivity() {

    /**
     * Bound only in showLoginScreen, so it is uninitialized on the session-restore path until that
     * method runs.
     */
    private lateinit var etMobile: EditText
    private lateinit var btnSendOtp: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // clearSession uses the same file name and keys, so the two must stay in step.
        val prefs = getSharedPreferences("ValteRixPrefs", MODE_PRIVATE)
        val token = prefs.getString("auth_token", null)

        // A missing key (null) and an empty stored string both count as logged out.
        if (!token.isNullOrEmpty()) {
            checkExistingSession(token)
        } else {
            showLoginScreen()
        }
    }

    private fun showLoginScreen() {
        setContentView(R.layout.activity_main)

        etMobile = findViewById(R.id.etMobile)
        btnSendOtp = findViewById(R.id.btnSendOtp)

        btnSendOtp.setOnClickListener {
            sendOtp()
        }
    }

    private fun checkExistingSession(token: String) {
        // Network I/O has to stay off the main thread, where Android throws
        // NetworkOnMainThreadException; this raw thread is not tied to the activity lifecycle.
        Thread {
            var connection: HttpURLConnection? = null

            try {
                val url = URL("${ApiConfig.BASE_URL}/subscription/status")
                connection = url.openConnection() as HttpURLConnection

                connection.requestMethod = "GET"
                // Values are in milliseconds, so connect and read each give up after 15 seconds,
                // and the timeout exception lands in the outer catch.
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("Authorization", "Bearer $token")

                // Reading responseCode sends the request; a connection failure throws here and is
                // handled by the outer catch.
                val statusCode = connection.responseCode

                // A non-2xx response's body is exposed only through errorStream, because
                // inputStream throws for those codes. errorStream is null when there is no body,
                // which reads as an empty string.
                val reader = BufferedReader(
                    InputStreamReader(
                        if (statusCode in 200..299) {
                            connection.inputStream
                        } else {
                            connection.errorStream ?: "".byteInputStream()
                        }
                    )
                )

                // use closes the reader and its underlying stream even if readText throws.
                val responseText = reader.use { it.readText() }

                runOnUiThread {
                    // Only a rejected token sends the user back to login; anything else keeps the session
                    if (statusCode == 401) {
                        clearSession()
                        showLoginScreen()
                        Toast.makeText(
                            this,
                            "Session expired. Please login again.",
                            Toast.LENGTH_LONG
                        ).show()
                        return@runOnUiThread
                    }

                    if (statusCode !in 200..299) {
                        openHome()
                        return@runOnUiThread
                    }

                    try {
                        // JSONObject throws on a body that is not a JSON object, such as an empty
                        // body, and the catch below sends that case home as well.
                        val json = JSONObject(responseText)
                        val success = json.optBoolean("success", false)

                        if (success) {
                            openHome()
                        } else {
                            openHome()
                        }
                    } catch (e: Exception) {
                        openHome()
                    }
                }

            } catch (e: Exception) {
                // Network failures and timeouts keep the stored token and still open home, so an
                // offline start does not log the user out.
                runOnUiThread {
                    openHome()
                }
            } finally {
                // Runs on every path, after the body has been fully read.
                connection?.disconnect()
            }

        }.start()
    }

    /**
     * Removes only these three keys; other entries in the file stay. apply writes asynchronously,
     * so the removal is not yet on disk when showLoginScreen runs.
     */
    private fun clearSession() {
        val prefs = getSharedPreferences("ValteRixPrefs", MODE_PRIVATE)
        prefs.edit()
            .remove("auth_token")
            .remove("user_name")
            .remove("user_phone")
            .apply()
    }

    private fun openHome() {
        val intent = Intent(this, HomeActivity::class.java)
        startActivity(intent)
        // finish takes this activity off the back stack, so Back from HomeActivity does not return
        // here.
        finish()
    }

    private fun sendOtp() {
        // trim runs before the checks, so a 10-digit entry padded with spaces still passes the
        // length test.
        val mobile = etMobile.text.toString().trim()

        if (mobile.isEmpty()) {
            etMobile.error = "Enter mobile number"
            etMobile.requestFocus()
            return
        }

        // Only the length is checked; this method does not test that each character is a digit.
        if (mobile.length != 10) {
            etMobile.error = "Enter a valid 10-digit mobile number"
            etMobile.requestFocus()
            return
        }

        // Disabling the button blocks a second tap from starting a parallel request, and both the
        // response and the failure paths re-enable it.
        btnSendOtp.isEnabled = false
        btnSendOtp.text = "Sending..."

        Thread {
            var connection: HttpURLConnection? = null

            try {
                val url = URL("${ApiConfig.BASE_URL}/auth/send-otp")
                connection = url.openConnection() as HttpURLConnection

                connection.requestMethod = "POST"
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                // Must be set before outputStream is requested, or the request body cannot be
                // written.
                connection.doOutput = true
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("Content-Type", "application/json")

                val postData = JSONObject()
                postData.put("phone", mobile)

                // The body has to be written before responseCode is read, because reading it sends
                // the request and closes off the output.
                OutputStreamWriter(connection.outputStream).use { writer ->
                    writer.write(postData.toString())
                    writer.flush()
                }

                val statusCode = connection.responseCode

                val reader = BufferedReader(
                    InputStreamReader(
                        if (statusCode in 200..299) {
                            connection.inputStream
                        } else {
                            connection.errorStream ?: "".byteInputStream()
                        }
                    )
                )

                val responseText = reader.use { it.readText() }

                runOnUiThread {
                    // Restored before parsing, so the button comes back whether or not the body
                    // parses.
                    btnSendOtp.isEnabled = true
                    btnSendOtp.text = "Send OTP"

                    try {
                        val json = JSONObject(responseText)

                        val success = json.optBoolean("success", false)
                        // The server's message is shown on failure; the fallback covers a body
                        // without that key.
                        val message = json.optString("message", "Something went wrong.")

                        if (success) {
                            val intent = Intent(this, OtpActivity::class.java)
                            // OtpActivity receives the trimmed number under "phone"; this activity
                            // is not finished, so Back returns to the form.
                            intent.putExtra("phone", mobile)
                            startActivity(intent)

                        } else {
                            Toast.makeText(
                                this,
                                message,
                                Toast.LENGTH_LONG
                            ).show()
                        }

                    } catch (e: Exception) {
                        Toast.makeText(
                            this,
                            "Server response error.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

            } catch (e: Exception) {
                runOnUiThread {
                    btnSendOtp.isEnabled = true
                    btnSendOtp.text = "Send OTP"

                    Toast.makeText(
                        this,
                        "Network error: ${e.message}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } finally {
                connection?.disconnect()
            }

        }.start()
    }
}
