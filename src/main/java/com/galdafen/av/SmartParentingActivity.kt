/*
 * Shows three parental switches whose on/off state is kept in AntiMatterPrefs. Each switch has its
 * own function that builds its status line from that state. bindSwitch restores a switch, shows
 * its text, and then saves and refreshes on every change. When location is on, its text comes from
 * the last known location at that moment.
 */
package com.galdafen.av

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

@SuppressLint("UseSwitchCompatOrMaterialCode")
class SmartParentingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_smart_parenting)
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }

        bindSwitch(R.id.switchContentFilter, R.id.tvContentFilterStatus, "parent_content_filter") {
            if (it) "Content filter ON: harmful sites are blocked" else "Content filter OFF"
        }
        bindSwitch(R.id.switchLocation, R.id.tvLocationStatus, "parent_location") {
            if (it) lastLocationText() else "Location tracking OFF"
        }
        bindSwitch(R.id.switchTimeLimit, R.id.tvTimeLimitStatus, "parent_time_limit") {
            if (it) "Screen time limit ON" else "Screen time limit OFF"
        }
    }

    // Each switch is kept in AntiMatterPrefs and shown again when the screen reopens
    private fun bindSwitch(switchId: Int, statusId: Int, key: String, status: (Boolean) -> String) {
        val prefs = getSharedPreferences("AntiMatterPrefs", Context.MODE_PRIVATE)
        val switch = findViewById<Switch>(switchId)
        val tvStatus = findViewById<TextView>(statusId)
        // The state is restored before the listener is attached, so restoring it does not write
        // back to the preferences.
        switch.isChecked = prefs.getBoolean(key, false)
        tvStatus.text = status(switch.isChecked)
        switch.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean(key, isChecked).apply()
            tvStatus.text = status(isChecked)
        }
    }

    /**
     * The permission is checked by hand on the first line, which is why the lint warning is
     * suppressed.
     */
    @SuppressLint("MissingPermission")
    private fun lastLocationText(): String {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return "Location ON: permission missing"
        }
        val lm = getSystemService(LocationManager::class.java)
        // GPS is tried first, and the network provider only when GPS has no cached location;
        // neither call requests a new location.
        val location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            ?: return "Location ON: no location known yet"
        // Coordinates show five decimals, so 48.1234567 becomes 48.12346. The default locale is
        // used, so the decimal separator may be a comma.
        return "Location ON: %.5f, %.5f".format(location.latitude, location.longitude)
    }
}
