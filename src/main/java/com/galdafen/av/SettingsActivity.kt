/*
 * Lets the user activate a license key through NetworkClient.activateLicense and keeps the result
 * in the AntiMatterPrefs preferences. A response with status "active" stores the key, plan and
 * expiry. Any other response shows the server's message, or "invalid key" when there is none, and
 * no response shows a notice that the server is unreachable. showLicense reads only from the
 * preferences, so it shows the last successful activation. It runs when the screen opens and after
 * each activation.
 */
package com.galdafen.av

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val etLicenseKey = findViewById<EditText>(R.id.etLicenseKey)
        val btnUpdateLicense = findViewById<Button>(R.id.btnUpdateLicense)
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnBuyLicense).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/pricing")))
        }

        btnUpdateLicense.setOnClickListener {
            val key = etLicenseKey.text.toString().trim()
            if (key.isEmpty()) {
                Toast.makeText(this, "Please enter a license key", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            btnUpdateLicense.isEnabled = false
            // ANDROID_ID is sent with the key so the server can tie the license to this device.
            val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            NetworkClient.activateLicense(key, androidId) { response ->
                runOnUiThread {
                    btnUpdateLicense.isEnabled = true
                    if (response == null) {
                        Toast.makeText(this, "License server unreachable. Try again later.", Toast.LENGTH_LONG).show()
                    } else if (response.optString("status") == "active") {
                        // The plan is lowercased and "lite" is folded into "basic". For example,
                        // "LITE" is stored as "basic", and a missing plan also becomes "basic".
                        var plan = response.optString("plan", "basic").lowercase()
                        if (plan == "lite") plan = "basic"
                        // apply() writes to disk in the background, but the in-memory values
                        // change at once, so the showLicense call just below already sees them.
                        getSharedPreferences("AntiMatterPrefs", Context.MODE_PRIVATE).edit()
                            .putString("license_key", key)
                            .putString("plan_type", plan)
                            .putString("license_expiry", response.optString("expires_at", "Unknown"))
                            .apply()
                        showLicense()
                        Toast.makeText(this, "License activated", Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this, "Activation failed: ${response.optString("message", "invalid key")}", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
        showLicense()
    }

    private fun showLicense() {
        val prefs = getSharedPreferences("AntiMatterPrefs", Context.MODE_PRIVATE)
        val key = prefs.getString("license_key", null)
        // Plans are stored in lowercase and shown in uppercase, so "basic" appears as "BASIC".
        // Whether the key is present decides which text is shown.
        val plan = prefs.getString("plan_type", "basic")?.uppercase()
        findViewById<TextView>(R.id.tvLicenseStatus).text =
            if (key == null) "No active license" else "Plan: $plan\nKey: $key"
        findViewById<TextView>(R.id.tvLicenseValidity).text =
            if (key == null) "Activate a license key to enable protection."
            else "Valid until: ${prefs.getString("license_expiry", "Unknown")}"
    }
}
