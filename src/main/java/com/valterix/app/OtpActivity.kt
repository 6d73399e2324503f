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

class OtpActivity : AppCompatActivity() {

    private lateinit var etOtp: EditText
    private lateinit var btnVerifyOtp: Button

    private var phone = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_otp)

        // MainActivity puts the phone that the code was sent to.
        phone = intent.getStringExtra("phone") ?: ""

        etOtp = findViewById(R.id.etOtp)
        btnVerifyOtp = findViewById(R.id.btnVerifyOtp)

        btnVerifyOtp.setOnClickListener {
            verifyOtp()
        }
    }

    private fun verifyOtp() {
        val otp = etOtp.text.toString().trim()

        if (otp.isEmpty()) {
            etOtp.error = "Enter OTP"
            etOtp.requestFocus()
            return
        }

        btnVerifyOtp.isEnabled = false
        btnVerifyOtp.text = "Verifying..."

        Thread {
            var connection: HttpURLConnection? = null

            try {
                val url = URL("${ApiConfig.BASE_URL}/auth/verify-otp")
                connection = url.openConnection() as HttpURLConnection

                connection.requestMethod = "POST"
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                connection.doOutput = true
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("Content-Type", "application/json")

                val postData = JSONObject()
                postData.put("phone", phone)
                postData.put("otp", otp)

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
                    btnVerifyOtp.isEnabled = true
                    btnVerifyOtp.text = "Verify OTP"

                    try {
                        val json = JSONObject(responseText)

                        val success = json.optBoolean("success", false)
                        val message = json.optString("message", "Invalid OTP.")

                        if (success) {
                            saveSession(json)
                            openHome()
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
                    btnVerifyOtp.isEnabled = true
                    btnVerifyOtp.text = "Verify OTP"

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

    /**
     * The same preferences and keys that MainActivity reads and clearSession removes.
     */
    private fun saveSession(json: JSONObject) {
        val user = json.optJSONObject("user")

        getSharedPreferences("ValteRixPrefs", MODE_PRIVATE)
            .edit()
            .putString("auth_token", json.getString("token"))
            .putString("user_name", user?.optString("name", "User") ?: "User")
            .putString("user_phone", user?.optString("phone", phone) ?: phone)
            .apply()
    }

    /**
     * Clearing the task leaves no login screen behind home.
     */
    private fun openHome() {
        val intent = Intent(this, HomeActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}
