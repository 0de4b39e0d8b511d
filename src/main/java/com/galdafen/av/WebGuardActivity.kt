/*
 * Turns the DNS-filtering VPN service on or off and shows its state in a status text and the
 * button label. Turning it on goes through the system's VPN consent prompt when needed, and the
 * service starts only once consent exists. Turning it off sends a STOP action to the same service.
 */
package com.galdafen.av

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

@Suppress("DEPRECATION")
class WebGuardActivity : AppCompatActivity() {

    private lateinit var tvVpnStatus: TextView
    private lateinit var btnToggleVpn: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_shield)

        tvVpnStatus = findViewById(R.id.tvVpnStatus)
        btnToggleVpn = findViewById(R.id.btnToggleVpn)
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }

        btnToggleVpn.setOnClickListener {
            // The service's static flag decides which way the button acts. The label changes right
            // away, without waiting for the service to confirm.
            if (AntiMatterVpnService.isServiceRunning) {
                startService(Intent(this, AntiMatterVpnService::class.java).setAction("STOP"))
                showStatus(false)
            } else {
                // Android asks the user once for consent before an app may run a VPN
                val consent = VpnService.prepare(this)
                if (consent != null) startActivityForResult(consent, 3001) else startVpn()
            }
        }
        showStatus(AntiMatterVpnService.isServiceRunning)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 3001 with RESULT_OK starts the VPN, so a declined prompt leaves the
        // status at OFF.
        if (requestCode == 3001 && resultCode == RESULT_OK) startVpn()
    }

    private fun startVpn() {
        startService(Intent(this, AntiMatterVpnService::class.java))
        showStatus(true)
    }

    private fun showStatus(running: Boolean) {
        tvVpnStatus.text = if (running) "Web Guard is ON: DNS filtering active" else "Web Guard is OFF"
        btnToggleVpn.text = if (running) "Turn Off" else "Turn On"
    }
}
