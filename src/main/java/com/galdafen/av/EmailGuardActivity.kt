/*
 * Checks an e-mail address against the vendor's breach service and shows the outcome in a result
 * panel. A click validates the address, disables the button and shows the spinner.
 * NetworkClient.checkEmailBreaches answers from its own thread, and the callback then restores
 * that state and fills in the title and description. The result has three cases: no answer, an
 * empty list, or a list of breach names.
 */
package com.galdafen.av

import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class EmailGuardActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_email_guard)

        val etEmail = findViewById<EditText>(R.id.etEmail)
        val btnCheckBreach = findViewById<Button>(R.id.btnCheckBreach)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        val layoutResult = findViewById<View>(R.id.layoutResult)
        val tvResultTitle = findViewById<TextView>(R.id.tvResultTitle)
        val tvResultDesc = findViewById<TextView>(R.id.tvResultDesc)
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }

        btnCheckBreach.setOnClickListener {
            val email = etEmail.text.toString().trim()
            // Empty or malformed input is rejected here, so the server only receives addresses
            // that match the platform's e-mail pattern.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                Toast.makeText(this, "Please enter a valid e-mail address", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Disabling the button blocks a second request while one is running. The callback
            // enables it again, whatever the outcome.
            btnCheckBreach.isEnabled = false
            layoutResult.visibility = View.GONE
            progressBar.visibility = View.VISIBLE

            NetworkClient.checkEmailBreaches(email) { breaches ->
                runOnUiThread {
                    btnCheckBreach.isEnabled = true
                    progressBar.visibility = View.GONE
                    layoutResult.visibility = View.VISIBLE
                    when {
                        breaches == null -> {
                            tvResultTitle.text = "Check failed"
                            tvResultDesc.text = "The server could not be reached. Try again later."
                        }
                        breaches.isEmpty() -> {
                            tvResultTitle.text = "You're safe"
                            tvResultDesc.text = "$email was not found in any known data breach."
                        }
                        else -> {
                            tvResultTitle.text = "Found in ${breaches.size} breach(es)"
                            tvResultDesc.text = breaches.joinToString("\n") + "\n\nChange the passwords of these accounts."
                        }
                    }
                }
            }
        }
    }
}
