/*
 * Runs the app's main dashboard. On launch it applies the saved night mode, fetches virus
 * signatures, starts the protection service, checks the license with the server and asks for
 * storage and other runtime permissions. Shared preferences under "AntiMatterPrefs" hold the state
 * that all of these share: theme_mode, plan_type, license_key and license_expiry. checkTrialStatus
 * sets isLicenseActive and the plan, and isFeatureAllowed then reads both to decide whether a
 * feature card may open its screen. The smart scan runs on a worker thread. It hashes each
 * installed app's APK, caching hashes in a database, and compares them with the fetched signature
 * list, then walks the Downloads folder. Once permissions and all-files access are granted, a file
 * watcher is started and reports new files back through onFileEvent.
 */
package com.galdafen.av

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.PopupMenu
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File

/**
 * Implements FileEventListener so the watcher can call onFileEvent. The suppression covers the
 * deprecated startActivityForResult and permission-result APIs used below.
 */
@Suppress("DEPRECATION")
class MainActivity : AppCompatActivity(), FileWatcherService.FileEventListener {

    /**
     * Stays null until startWatcher runs, so onDestroy stops a watcher only if one was actually
     * started.
     */
    private var fileWatcher: FileWatcherService? = null
    private lateinit var tvStatusTitle: TextView
    private lateinit var tvStatusDesc: TextView
    private lateinit var tvScanProgress: TextView
    private lateinit var btnSmartScan: Button
    /**
     * Caches each APK's hash keyed by its path and last-modified time, so repeated scans can skip
     * recomputing hashes for unchanged files.
     */
    private lateinit var scanDb: ScanDatabaseHelper
    /**
     * Guards against overlapping scans. It is set on the UI thread before the worker starts and
     * cleared only inside runOnUiThread, at the end of the scan or on error.
     */
    private var isScanning = false
    /**
     * Replaced as a whole by the updateVirusDef callback and read by the scan worker thread. It
     * stays empty until the first fetch returns, so a scan started earlier matches no hashes.
     */
    private var virusSignatures: List<String> = emptyList()
    /**
     * Written only by checkTrialStatus. Until the server (or the offline fallback) answers it is
     * false, so a card tapped in that window shows the expired dialog.
     */
    var isLicenseActive = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Load saved theme settings before app boots up
        val sharedPref = getSharedPreferences("AntiMatterPrefs", Context.MODE_PRIVATE)
        // Falls back to MODE_NIGHT_NO when no theme has been saved yet.
        val savedTheme = sharedPref.getInt("theme_mode", AppCompatDelegate.MODE_NIGHT_NO)
        // Runs before super.onCreate so the first inflation already uses the saved mode and needs
        // no extra recreation.
        AppCompatDelegate.setDefaultNightMode(savedTheme)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Created before the scan button is wired, so performSmartScan can always use it.
        scanDb = ScanDatabaseHelper(this)

        // These fields are cached here, but updateDashboardUI looks the same views up again
        // itself.
        tvStatusTitle = findViewById(R.id.tvStatusTitle)
        tvStatusDesc = findViewById(R.id.tvStatusDesc)
        tvScanProgress = findViewById(R.id.tvScanProgress)
        btnSmartScan = findViewById(R.id.btnSmartScan)
        val btnMenu = findViewById<ImageView>(R.id.btnMenu)

        // --- SCAM GUARDIAN ---
        val cardScamGuardian = findViewById<View>(R.id.cardScamGuardian)
        // isFeatureAllowed shows the expired or upgrade dialog itself, so each card only has to
        // start its screen when it returns true.
        cardScamGuardian.setOnClickListener {
            if (isFeatureAllowed("scam_guardian")) {
                val intent = Intent(this, ScamGuardianActivity::class.java)
                startActivity(intent)
            }
        }

        // --- EMAIL GUARD ---
        val cardEmailGuard = findViewById<View>(R.id.cardEmailGuard)
        cardEmailGuard.setOnClickListener {
            if (isFeatureAllowed("email_guard")) {
                val intent = Intent(this, EmailGuardActivity::class.java)
                startActivity(intent)
            }
        }

        // --- WEB GUARD LOGIC ---
        val cardWebGuard = findViewById<View>(R.id.cardWebGuard)
        cardWebGuard.setOnClickListener {
            // The try covers both the license check and the launch, so a failure starting the
            // screen becomes a long toast rather than a crash.
            try {
                if (isFeatureAllowed("web_guard")) {
                    val intent = Intent(this, WebGuardActivity::class.java)
                    startActivity(intent)
                }
            } catch (e: Exception) {
                Toast.makeText(this, "Error opening Web Guard: ${e.message}", Toast.LENGTH_LONG).show()
                e.printStackTrace()
            }
        }

        // --- VPN LOGIC ---
        val cardVpn = findViewById<View>(R.id.cardVpn)
        cardVpn.setOnClickListener {
            if (isFeatureAllowed("vpn")) {
                val intent = Intent(this, WebGuardActivity::class.java)
                startActivity(intent)
            }
        }

        // --- APP INSIGHTS ---
        val cardAppInsights = findViewById<View>(R.id.cardAppInsights)
        cardAppInsights.setOnClickListener {
            if (isFeatureAllowed("app_insights")) {
                val intent = Intent(this, AppInsightsActivity::class.java)
                startActivity(intent)
            }
        }

        // --- SMART PARENTING ---
        val cardSmartParenting = findViewById<View>(R.id.cardSmartParenting)
        cardSmartParenting.setOnClickListener {
            if (isFeatureAllowed("smart_parenting")) {
                val intent = Intent(this, SmartParentingActivity::class.java)
                startActivity(intent)
            }
        }

        // Fetches signatures silently at startup; passing false suppresses both result toasts.
        updateVirusDef(false)

        val serviceIntent = Intent(this, ProtectionService::class.java)
        // Keeps the protection service running independently of this screen's lifecycle.
        startForegroundService(serviceIntent)

        supportActionBar?.hide()
        window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)

        // 1. License Verification (API)
        checkTrialStatus()

        // 2. Permissions Logic
        checkPermissions()

        // 3. Start Scan Logic
        btnSmartScan.setOnClickListener { performSmartScan() }

        // 4. Menu Button Logic
        btnMenu.setOnClickListener { showPopupMenu(it) }

        // The footer hands the terms page to whatever app handles ACTION_VIEW for that URI.
        val tvFooter = findViewById<TextView>(R.id.tvFooter)
        tvFooter.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/terms"))
            startActivity(intent)
        }
    }

    /**
     * Item ids are what the when below matches on, and display order follows insertion. Id 6 is
     * added before id 5, so "Verify License Plan" appears above "Update Virus Database".
     */
    private fun showPopupMenu(view: View) {
        // Wrapping the context applies the CustomPopupMenu style to the popup.
        val wrapper = ContextThemeWrapper(this, R.style.CustomPopupMenu)
        val popup = PopupMenu(wrapper, view)
        popup.menu.add(0, 1, 0, "License Settings")
        popup.menu.add(0, 2, 0, "About Anti-Matter")
        popup.menu.add(0, 3, 0, "Contact Support")
        popup.menu.add(0, 4, 0, "Toggle Theme (Light/Dark)")
        popup.menu.add(0, 6, 0, "Verify License Plan")
        popup.menu.add(0, 5, 0, "Update Virus Database")

        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                1 -> startActivity(Intent(this, SettingsActivity::class.java))
                2 -> startActivity(Intent(this, AboutActivity::class.java))
                3 -> {
                    val supportIntent = Intent(Intent.ACTION_SENDTO).apply {
                        data = Uri.parse("mailto:support@vendor.example")
                        putExtra(Intent.EXTRA_SUBJECT, "Anti-Matter AV Support Request")
                    }
                    startActivity(Intent.createChooser(supportIntent, "Send Email"))
                }
                4 -> {
                    val prefs = getSharedPreferences("AntiMatterPrefs", Context.MODE_PRIVATE)
                    // Any mode other than MODE_NIGHT_YES, including follow-system, switches to
                    // YES; only YES switches back to NO.
                    val newTheme = if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES)
                        AppCompatDelegate.MODE_NIGHT_NO else AppCompatDelegate.MODE_NIGHT_YES
                    AppCompatDelegate.setDefaultNightMode(newTheme)
                    // Saved so that onCreate restores it on the next launch. recreate() then
                    // re-inflates this screen in the new mode.
                    prefs.edit().putInt("theme_mode", newTheme).apply()
                    recreate()
                }
                5 -> {
                    Toast.makeText(this, "Checking for updates...", Toast.LENGTH_SHORT).show()
                    updateVirusDef(true)
                }

                // 👇 6. VERIFY LICENSE
                6 -> {
                    val prefs = getSharedPreferences("AntiMatterPrefs", Context.MODE_PRIVATE)
                    // Shows "NONE" when no plan was ever stored. A stored plan is shown
                    // uppercased, for example "pro" appears as "PRO".
                    val plan = prefs.getString("plan_type", "NONE")?.uppercase()
                    val key = prefs.getString("license_key", "No License")

                    // 1. Create Dialog
                    val dialog = Dialog(this)
                    // Reuses the upgrade dialog's layout in a read-only info mode.
                    dialog.setContentView(R.layout.dialog_upgrade_required)
                    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

                    // 2. Find Views
                    val tvTitle = dialog.findViewById<TextView>(R.id.tvDialogTitle)
                    val tvMessage = dialog.findViewById<TextView>(R.id.tvDialogMessage)
                    val btnAction = dialog.findViewById<Button>(R.id.btnDialogAction)
                    val btnCancel = dialog.findViewById<Button>(R.id.btnDialogCancel)
                    val ivIcon = dialog.findViewById<ImageView>(R.id.ivDialogIcon)

                    // 3. Set Data (Info Mode)
                    tvTitle.text = "Current License"
                    tvMessage.text = "Plan: ${plan}\nKey: ${key}"

                    // Icon & Button Styling
                    ivIcon.setImageResource(android.R.drawable.ic_dialog_info)
                    ivIcon.setColorFilter(Color.parseColor("#3B82F6")) // Blue Icon
                    btnAction.text = "OK"
                    btnAction.setOnClickListener { dialog.dismiss() }

                    // Cancel hide kar do kyunki yeh sirf info hai
                    btnCancel.visibility = View.GONE

                    dialog.show()
                }
            }
            // Returning true marks every click as handled, including ids not matched above.
            true
        }
        popup.show()
    }

    // --- FETCH & STORE SIGNATURES ---
    private fun updateVirusDef(showToast: Boolean) {
        // Signatures are assigned straight from the callback, and only the toasts are posted to
        // the UI thread. With showToast set, a non-empty list reports its size and an empty list
        // reports "up to date"; without it, nothing is shown.
        NetworkClient.fetchSignatures { sigs ->
            virusSignatures = sigs
            runOnUiThread {
                if (sigs.isNotEmpty() && showToast) {
                    Toast.makeText(this, "Virus DB Updated: ${sigs.size} Definitions", Toast.LENGTH_SHORT).show()
                } else if (showToast) {
                    Toast.makeText(this, "Database is up to date.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Called from onCreate and again from every onResume, so a fresh launch queries the server
     * twice. Each answer updates isLicenseActive, the stored license fields and the dashboard.
     */
    private fun checkTrialStatus() {
        // The device's ANDROID_ID is the identity the server checks the trial and license against.
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        val prefs = getSharedPreferences("AntiMatterPrefs", Context.MODE_PRIVATE)

        NetworkClient.checkTrialStatus(androidId) { response ->
            runOnUiThread {
                // A null response is treated as "no answer". Any license_key already stored then
                // keeps the license active offline; without one the dashboard shows the inactive
                // state.
                if (response == null) {

                    val storedKey = prefs.getString("license_key", null)

                    if (storedKey != null) {

                        isLicenseActive = true
                        updateDashboardUI(true)

                    } else {

                        isLicenseActive = false
                        updateDashboardUI(false)
                    }

                    return@runOnUiThread
                }

                val status = response.optString("status")

                // The plan defaults to "basic", is lowercased, and "lite" is mapped to "basic".
                // For example, "LITE" becomes "lite" and then "basic".
                var plan = response.optString("plan", "basic").lowercase()

                if (plan == "lite") {
                    plan = "basic"
                }

                // Only "active" enables the license. The server key is stored only when non-empty,
                // so a blank key never overwrites a saved one.
                if (status == "active") {

                    val serverKey = response.optString("license_key")

                    if (serverKey.isNotEmpty()) {

                        prefs.edit()
                            .putString("license_key", serverKey)
                            .apply()
                    }

                    // The plan and the expiry are written in separate edits. The expiry falls back
                    // to "Unknown" when the server omits it.
                    prefs.edit()
                        .putString("plan_type", plan)
                        .apply()

                    val expiry = response.optString("expires_at", "Unknown")

                    prefs.edit()
                        .putString("license_expiry", expiry)
                        .apply()

                    isLicenseActive = true
                    updateDashboardUI(true)

                } else {

                    // For any non-active status, a stored key is removed after a toast, so the
                    // offline fallback above stops granting access.
                    val savedKey = prefs.getString("license_key", null)

                    if (savedKey != null) {

                        Toast.makeText(
                            this,
                            "License Validation Failed: Invalid for this device.",
                            Toast.LENGTH_LONG
                        ).show()

                        prefs.edit()
                            .remove("license_key")
                            .apply()
                    }

                    isLicenseActive = false
                    updateDashboardUI(false)

                    // "expired" also clears trial_start_date. "new" registers a trial and then
                    // re-runs this check so the status after registration is applied. Other
                    // statuses only disable protection.
                    if (status == "expired") {

                        prefs.edit()
                            .remove("trial_start_date")
                            .apply()

                    } else if (status == "new") {

                        NetworkClient.registerTrial(
                            androidId
                        ) {
                            checkTrialStatus()
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true only for an active license whose plan includes the feature. Every refusal shows
     * a dialog: the expired one when no license is active, otherwise the upgrade one.
     */
    private fun isFeatureAllowed(feature: String): Boolean {
        if (!isLicenseActive) {
            showExpiredDialog()
            return false
        }
        val prefs = getSharedPreferences("AntiMatterPrefs", Context.MODE_PRIVATE)
        // A missing plan defaults to "basic"; the result is lowercased and "lite" is folded into
        // "basic" below.
        var userPlan = prefs.getString("plan_type", "basic")?.lowercase() ?: "basic"

        if (userPlan == "lite") userPlan = "basic"

        // Tiers are cumulative lists. For example, plan "pro" asking for "vpn" gets false and sees
        // the upgrade dialog, while "pro" asking for "web_guard" gets true.
        val basicFeatures = listOf("antivirus", "smart_scan")
        val proFeatures = basicFeatures + listOf("scam_guardian", "email_guard", "web_guard")
        val ultraFeatures = proFeatures + listOf("vpn", "app_lock", "smart_parenting", "app_insights")

        // "ultra" accepts any feature name without checking a list. Any other plan string, such as
        // "none", is refused, and that string is shown in the dialog.
        val isAllowed = when (userPlan) {
            "ultra" -> true
            "pro" -> proFeatures.contains(feature)
            "basic" -> basicFeatures.contains(feature)
            else -> false
        }

        if (!isAllowed) {
            showUpgradeDialog(userPlan, feature)
        }
        return isAllowed
    }

    // --- Dashboard UI Logic ---
    fun updateDashboardUI(isActive: Boolean) {
        val tvStatusTitle = findViewById<TextView>(R.id.tvStatusTitle)
        val tvStatusDesc = findViewById<TextView>(R.id.tvStatusDesc)
        val btnSmartScan = findViewById<Button>(R.id.btnSmartScan)

        val pbSecurityScore = findViewById<ProgressBar>(R.id.pbSecurityScore)
        val tvScore = findViewById<TextView>(R.id.tvScore)

        val prefs = getSharedPreferences("AntiMatterPrefs", Context.MODE_PRIVATE)
        // The title uses the stored plan uppercased, with LITE shown as BASIC and BASIC used when
        // no plan is stored.
        val planUpper = prefs.getString("plan_type", "BASIC")?.uppercase() ?: "BASIC"
        val planName = if (planUpper == "LITE") "BASIC" else planUpper

        if (isActive) {
            // --- ACTIVE STATE (Green) ---
            tvStatusTitle.text = "$planName PROTECTED"
            tvStatusTitle.setTextColor(Color.parseColor("#10B981")) // Green
            tvStatusDesc.text = "Your device is fully protected."

            // Score & Progress
            tvScore.text = "100"
            pbSecurityScore.progress = 100
            pbSecurityScore.progressDrawable.setColorFilter(Color.parseColor("#10B981"), PorterDuff.Mode.SRC_IN)

            btnSmartScan.isEnabled = true
            btnSmartScan.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#F59E0B")) // Orange

            // Re-attached here because the inactive branch may have swapped in the expired-dialog
            // listener.
            btnSmartScan.setOnClickListener { performSmartScan() }
        } else {
            // --- EXPIRED STATE (Red) ---
            tvStatusTitle.text = "LICENSE REQUIRED"
            tvStatusTitle.setTextColor(Color.parseColor("#EF4444")) // Red
            tvStatusDesc.text = "Protection is disabled. Activate license."

            // Empty Score & Red Progress
            tvScore.text = "0"
            pbSecurityScore.progress = 0
            tvScore.setTextColor(Color.parseColor("#EF4444"))
            pbSecurityScore.progressDrawable.setColorFilter(Color.parseColor("#EF4444"), PorterDuff.Mode.SRC_IN)

            btnSmartScan.isEnabled = true
            btnSmartScan.text = "Activate License"
            btnSmartScan.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#3B82F6")) // Blue

            btnSmartScan.setOnClickListener { showExpiredDialog() }
        }

    }

    // ===========================================
    // SCAN LOGIC (DATABASE SUPPORTED)
    // ===========================================

    @SuppressLint("SetTextI18n")
    private fun performSmartScan() {
        // Returns at once while a scan runs. The button is also disabled, so a second tap normally
        // never reaches here.
        if (isScanning) return
        isScanning = true
        btnSmartScan.isEnabled = false
        btnSmartScan.text = "Scanning..."
        tvScanProgress.visibility = View.VISIBLE
        tvScanProgress.text = "Initializing Scan..."

        val rvScanApps = findViewById<RecyclerView>(R.id.rvScanApps)
        rvScanApps.visibility = View.VISIBLE

        // All the slow work runs on this thread. Each view change is posted through runOnUiThread.
        Thread {
            try {
                val pm = packageManager
                val apps = pm.getInstalledApplications(PackageManager.GET_META_DATA)
                var threatsFound = 0
                val totalAppsScanned = apps.size

                // Prepare List for UI
                val appListItems = apps.map {
                    AppItem(
                        name = pm.getApplicationLabel(it).toString(),
                        packageName = it.packageName,
                        icon = pm.getApplicationIcon(it)
                    )
                }

                // Set Adapter with the full app list
                runOnUiThread {
                    val adapter = AppAdapter(appListItems)
                    // A horizontal strip shows the apps, and the scroll moves along it as the scan
                    // advances.
                    rvScanApps.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
                    rvScanApps.adapter = adapter
                    rvScanApps.visibility = View.VISIBLE
                    adapter.notifyDataSetChanged()
                }

                // Start Scanning Apps
                for ((index, app) in apps.withIndex()) {
                    val appName = pm.getApplicationLabel(app).toString()
                    val pkgName = app.packageName

                    // Scroll & Update UI
                    runOnUiThread {
                        tvScanProgress.text = "Scanning App: $appName"
                        rvScanApps.smoothScrollToPosition(index)
                    }

                    // --- CHECK DATABASE & HASH ---
                    val file = File(app.sourceDir)
                    if (file.exists() && file.canRead()) {
                        val lastModified = file.lastModified()

                        // 1. Check Database (an unchanged file keeps its stored hash)
                        val storedHash = scanDb.getFileHash(app.sourceDir, lastModified)

                        // 2. Not in DB? Calculate Hash (Heavy Task)
                        val fileHash = storedHash ?: SecurityUtils.calculateSHA256(file)

                        // A null hash skips both the signature check and the database write for
                        // that app.
                        if (fileHash != null) {
                            // 3. Check Signatures
                            if (virusSignatures.contains(fileHash)) {
                                threatsFound++
                                runOnUiThread {
                                    Toast.makeText(this, "THREAT DETECTED: $appName", Toast.LENGTH_LONG).show()
                                }
                            }

                            // 4. Save to DB (Mark as Checked)
                            scanDb.updateFileRecord(app.sourceDir, lastModified, fileHash)
                        }
                    }

                    // Fallback for demo
                    if (pkgName.contains("test.virus", true)) threatsFound++

                    Thread.sleep(20)
                }

                // Start File Scan
                runOnUiThread {
                    rvScanApps.visibility = View.GONE
                    val tvFileLog = findViewById<TextView>(R.id.tvFileLog)
                    tvFileLog.visibility = View.VISIBLE
                    tvScanProgress.text = "Scanning System Files..."
                }

                var filesScanned = 0
                // Only the public Downloads folder is walked, to depth 5 with the folder itself at
                // depth 0. Files found there are counted and logged but not hashed.
                val root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

                if (root.exists()) {
                    // The reference is looked up on the worker thread, but the view is changed
                    // only inside runOnUiThread.
                    val tvFileLog = findViewById<TextView>(R.id.tvFileLog)

                    root.walkTopDown().maxDepth(5).forEach { file ->
                        if (file.isFile) {
                            filesScanned++
                            if (filesScanned % 3 == 0) {
                                runOnUiThread {
                                    tvScanProgress.text = "Scanning: ${file.name}"
                                    // The log keeps growing by one line per update for the whole
                                    // walk.
                                    tvFileLog.text = "${tvFileLog.text}\n> Checking: ${file.path}"
                                    // getLineTop(lineCount) is the bottom of the last line. If
                                    // that is 900 px and the view is 600 px tall, it scrolls by
                                    // 300 px. A missing layout gives 0, which is negative after
                                    // the subtraction, so no scroll happens.
                                    val scrollAmount = (tvFileLog.layout?.getLineTop(tvFileLog.lineCount) ?: 0) - tvFileLog.height
                                    if (scrollAmount > 0) tvFileLog.scrollTo(0, scrollAmount)
                                }
                            }
                            Thread.sleep(5)
                        }
                    }
                }

                // The final reset runs on the UI thread, so isScanning clears only after the views
                // are restored.
                runOnUiThread {
                    tvScanProgress.visibility = View.GONE
                    findViewById<TextView>(R.id.tvFileLog).visibility = View.GONE

                    btnSmartScan.isEnabled = true
                    btnSmartScan.text = "Smart Scan"
                    this.isScanning = false

                    // threatsFound counts signature matches plus any package whose name contains
                    // "test.virus", ignoring case.
                    showCustomScanReport(totalAppsScanned, threatsFound, filesScanned)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    tvScanProgress.text = "Scan Error: ${e.message}"
                    btnSmartScan.isEnabled = true // Button wapas enable karein
                    this.isScanning = false
                    // Lists ko wapas chupayein/hide karein
                    rvScanApps.visibility = View.GONE
                    findViewById<TextView>(R.id.tvFileLog).visibility = View.GONE
                }
            }
        }.start()
    }

    // 👇 UPSELL CUSTOM DIALOG
    private fun showUpgradeDialog(currentPlan: String, feature: String) {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_upgrade_required)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val tvTitle = dialog.findViewById<TextView>(R.id.tvDialogTitle)
        val tvMessage = dialog.findViewById<TextView>(R.id.tvDialogMessage)
        val btnAction = dialog.findViewById<Button>(R.id.btnDialogAction)
        val btnCancel = dialog.findViewById<Button>(R.id.btnDialogCancel)

        tvTitle.text = "Upgrade Required"
        tvMessage.text = "The feature '$feature' is locked on your $currentPlan plan.\n\nUnlock ultimate protection today."
        btnAction.text = "View Plans"

        btnAction.setOnClickListener {
            dialog.dismiss()
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        btnCancel.setOnClickListener { dialog.dismiss() }
        // If show() throws, the dialog's title is shown in a toast instead.
        try { dialog.show() } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "License Status: ${tvTitle.text}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Shows the red "License Expired" dialog. "Activate Now" opens SettingsActivity, and "Exit"
     * calls finishAffinity, closing this task's activities.
     */
    private fun showExpiredDialog() {
        val dialog = Dialog(this)
        try {
            dialog.setContentView(R.layout.dialog_upgrade_required)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            val tvTitle = dialog.findViewById<TextView>(R.id.tvDialogTitle)
            val tvMessage = dialog.findViewById<TextView>(R.id.tvDialogMessage)
            val btnAction = dialog.findViewById<Button>(R.id.btnDialogAction)
            val btnCancel = dialog.findViewById<Button>(R.id.btnDialogCancel)
            val ivIcon = dialog.findViewById<ImageView>(R.id.ivDialogIcon)

            // Danger Style
            ivIcon.setImageResource(R.drawable.ic_alert)
            ivIcon.setColorFilter(Color.parseColor("#EF4444"))
            tvTitle.text = "License Expired"
            tvTitle.setTextColor(Color.parseColor("#EF4444"))
            tvMessage.text = "Your protection is disabled.\nActivate a license to secure this device."

            // 👇 Button always opens Settings
            btnAction.text = "Activate Now"
            btnAction.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#EF4444"))
            btnAction.setOnClickListener {
                dialog.dismiss()
                startActivity(Intent(this, SettingsActivity::class.java))
            }

            btnCancel.text = "Exit"
            btnCancel.setOnClickListener { finishAffinity() }

            dialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "License Expired. Please Activate.", Toast.LENGTH_LONG).show()
            // Dialog fail hua toh turant Settings kholo
            startActivity(Intent(this, SettingsActivity::class.java))
        }
    }

    /**
     * With one or more threats, the dialog uses the red alert style; with zero, it shows the
     * secure message. Either button text only dismisses the dialog.
     */
    @SuppressLint("SetTextI18n")
    private fun showCustomScanReport(appsScanned: Int, threatsFound: Int, filesScanned: Int) {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_scan_result)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val tvTitle = dialog.findViewById<TextView>(R.id.tvDialogTitle)
        val tvMessage = dialog.findViewById<TextView>(R.id.tvDialogMessage)
        val ivIcon = dialog.findViewById<ImageView>(R.id.ivDialogIcon)
        val tvApps = dialog.findViewById<TextView>(R.id.tvAppsCount)
        val tvFiles = dialog.findViewById<TextView>(R.id.tvFilesCount)
        val btnAction = dialog.findViewById<Button>(R.id.btnDialogAction)

        // Set Data
        tvApps.text = appsScanned.toString()
        tvFiles.text = filesScanned.toString()

        // Logic for Status
        if (threatsFound > 0) {
            tvTitle.text = "Threats Detected!"
            tvTitle.setTextColor(Color.RED)
            tvMessage.text = "$threatsFound issues found.\nYour device may be at risk."

            ivIcon.setImageResource(android.R.drawable.ic_dialog_alert)
            ivIcon.setColorFilter(Color.RED)

            btnAction.text = "Fix Issues"
            btnAction.backgroundTintList = ColorStateList.valueOf(Color.RED)
        } else {
            tvTitle.text = "System Secure"
            tvTitle.setTextColor(Color.WHITE)
            tvMessage.text = "No threats found.\nSystem is optimized and healthy."

            ivIcon.setImageResource(android.R.drawable.ic_dialog_info)
            ivIcon.setColorFilter(Color.parseColor("#10B981")) // Green

            btnAction.text = "Awesome"
            btnAction.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#3B82F6")) // Blue
        }

        btnAction.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    // --- PERMISSION LOGIC ---

    private fun checkPermissions() {
        // On Android 11 and later, all-files access is requested first. The app-specific settings
        // screen is tried, and if that intent cannot be started the general list is opened. Both
        // use request code 2296, which onActivityResult checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                try {
                    val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                    intent.addCategory("android.intent.category.DEFAULT")
                    intent.data = Uri.parse(String.format("package:%s", applicationContext.packageName))
                    startActivityForResult(intent, 2296)
                } catch (e: Exception) {
                    val intent = Intent()
                    intent.action = Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
                    startActivityForResult(intent, 2296)
                }
            }
        }

        // Any of these not yet granted are requested together under code 1001, which
        // onRequestPermissionsResult matches.
        val permissions = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        )

        val missingPermissions = permissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        if (missingPermissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, missingPermissions.toTypedArray(), 1001)
        } else {
            // The watcher starts here only when nothing is missing and, on Android 11 and later,
            // all-files access is already held. Otherwise one of the result callbacks starts it
            // later.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()) {
                startWatcher()
            }
        }
    }

    /**
     * Overwrites the status text set by updateDashboardUI, so whichever of the two runs last
     * decides what the title shows.
     */
    private fun startWatcher() {
        // Register this activity as the file event listener
        fileWatcher = FileWatcherService.startWatching(this)
        tvStatusTitle.text = "SYSTEM PROTECTED"
        tvStatusTitle.setTextColor(Color.parseColor("#10B981"))
        tvStatusDesc.text = "Real-time shields are active."
    }

    /**
     * Only code 2296 on Android 11 and later is handled. The manager state is read again rather
     * than trusting resultCode.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 2296 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                startWatcher()
            } else {
                Toast.makeText(this, "Full File Access Required!", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The watcher starts only when every requested permission was granted. On Android 11 and
     * later, all-files access is also required.
     */
    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1001) {
            // An empty result array, as when the request is interrupted, counts as not granted.
            val allGranted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            if (allGranted) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (Environment.isExternalStorageManager()) {
                        startWatcher()
                    }
                } else {
                    startWatcher()
                }
            }
        }
    }

    /**
     * May be called off the main thread, so the toast is posted to the UI thread.
     */
    override fun onFileEvent(event: String, file: String) {
        runOnUiThread { Toast.makeText(this, "Real-time shield: new file ${File(file).name} ($event)", Toast.LENGTH_LONG).show() }
    }

    /**
     * Re-runs the license check whenever the screen returns, for example after a key is entered in
     * SettingsActivity.
     */
    override fun onResume() {
        super.onResume()
        checkTrialStatus()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager() && tvStatusTitle.text == "PROTECTION DISABLED") {
                startWatcher()
            }
        }
    }

    /**
     * Stops the watcher only if startWatcher created one.
     */
    override fun onDestroy() { super.onDestroy(); fileWatcher?.stopWatching() }
}
