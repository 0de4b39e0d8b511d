/*
 * Scans installed apps for a fixed set of remote-control packages and for apps whose package name
 * or label contains a banking word. It then writes the app count, the risks and the banking apps
 * into three text views. The scan runs on the UI thread and only when the full-scan button is
 * clicked.
 */
package com.galdafen.av

import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class ScamGuardianActivity : AppCompatActivity() {

    // Remote-control / screen-sharing apps that scammers ask their victims to install
    private val remoteControlApps = mapOf(
        "com.anydesk.anydeskandroid" to "AnyDesk",
        "com.teamviewer.quicksupport.market" to "TeamViewer QuickSupport",
        "com.teamviewer.teamviewer.market.mobile" to "TeamViewer",
        "com.carriez.flutter_hbb" to "RustDesk",
        "com.sand.airdroid" to "AirDroid",
        "com.google.chromeremotedesktop" to "Chrome Remote Desktop"
    )
    /**
     * These are matched as case-insensitive substrings, so "pay" also matches any longer package
     * name or label that contains it.
     */
    private val bankingWords = listOf("bank", "pay", "upi")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scam_guardian)

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnFullScan).setOnClickListener { runFullScan() }
    }

    private fun runFullScan() {
        val pm = packageManager
        val apps = pm.getInstalledApplications(PackageManager.GET_META_DATA)
        // Only exact package-name keys count as risks, and the map's display names are what the
        // user sees.
        val risks = apps.mapNotNull { remoteControlApps[it.packageName] }
        // Remote-control apps are removed first, so no app can appear in both the risk list and
        // the banking list.
        val bankingApps = apps.filter { it.packageName !in remoteControlApps }
            .map { it.packageName to pm.getApplicationLabel(it).toString() }
            .filter { (pkg, label) -> bankingWords.any { pkg.contains(it, true) || label.contains(it, true) } }
            .map { it.second }

        findViewById<TextView>(R.id.tvScannedCount).text = "Apps checked: ${apps.size}"
        findViewById<TextView>(R.id.tvRisksFound).text =
            if (risks.isEmpty()) "Risks found: 0\nNo remote-control apps found."
            else "Risks found: ${risks.size}\n${risks.joinToString("\n")}\nUninstall them unless you installed them yourself."
        findViewById<TextView>(R.id.tvBankingAppsList).text =
            if (bankingApps.isEmpty()) "No banking or payment apps found."
            else "Protected banking apps:\n${bankingApps.joinToString("\n")}"
    }
}
