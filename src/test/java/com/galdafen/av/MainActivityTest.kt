/*
 * Drives MainActivity under Robolectric against the local VendorServer, which refuses every trial
 * and key, so each test starts from the unlicensed dashboard. start() builds the visible activity
 * and pumps the main looper until the licence check has set the status title, because
 * NetworkClient calls back from its own thread. The tests then click cards, menu items and the
 * scan button, and read the latest dialog, toast, started intent or shared preference. Where a
 * test needs a licence, it sets isLicenseActive and plan_type itself.
 */
package com.galdafen.av

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("AntiMatterPrefs", Context.MODE_PRIVATE)

    @Before
    fun setUp() = Device.setUp()

    private fun start(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        // VendorServer reports the trial as new and refuses registration, so this title is where
        // the check ends; waiting for it keeps later assertions from racing the network thread.
        waitFor { activity.findViewById<TextView>(R.id.tvStatusTitle).text == "LICENSE REQUIRED" }
        return activity
    }

    @Test
    fun startRefusedByLicenceServerShowsLicenseRequiredAndStartsProtection() {
        val activity = start()
        assertEquals("0", activity.findViewById<TextView>(R.id.tvScore).text)
        // The protection service is started even though no licence is active.
        assertEquals(ComponentName(app, ProtectionService::class.java), shadowOf(app).nextStartedService.component)
    }

    @Test
    fun cardsOpenOnlyWhatTheLicencePlanHolds() {
        val activity = start()
        activity.findViewById<View>(R.id.cardScamGuardian).performClick()
        // Without a licence, a card opens the expired dialog instead of its screen.
        assertEquals("License Expired", dialogText(R.id.tvDialogTitle))

        // Set by hand, as the server never grants a licence; a pro plan opens Scam Guardian but
        // not the VPN card.
        activity.isLicenseActive = true
        prefs.edit().putString("plan_type", "pro").commit()
        activity.findViewById<View>(R.id.cardScamGuardian).performClick()
        assertEquals(ScamGuardianActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // Cleared so that the null checked below can only come from the VPN click.
        shadowOf(activity).clearNextStartedActivities()
        activity.findViewById<View>(R.id.cardVpn).performClick()
        assertEquals("Upgrade Required", dialogText(R.id.tvDialogTitle))
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun smartScanReportsTheAppWhoseApkMatchesASignatureAlsoOnRescan() {
        // These bytes are expected to hash to one of the definitions served from signatures.txt;
        // the file's path becomes the package's sourceDir.
        val apk = File(app.cacheDir, "sample.apk").apply { writeText("ANTI-MATTER TEST SAMPLE") }
        Device.install("com.example.sample", "Sample App", apk)
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        // Three files in Downloads give the file count of 3 checked below.
        repeat(3) { File(downloads, "file$it.txt").writeText("$it") }
        val activity = start()
        clickMenu(activity, "Update Virus Database")
        waitFor { ShadowToast.getTextOfLatestToast() == "Virus DB Updated: 2 Definitions" }

        activity.updateDashboardUI(true)
        activity.findViewById<View>(R.id.btnSmartScan).performClick()
        // The scan hashes every package and file on background threads, hence the longer timeout.
        waitFor(30_000) { dialogText(R.id.tvDialogTitle) == "Threats Detected!" }
        assertEquals("THREAT DETECTED: Sample App", ShadowToast.getTextOfLatestToast())
        assertEquals("1 issues found.\nYour device may be at risk.", dialogText(R.id.tvDialogMessage))
        // Every installed application is counted, not only the sample.
        assertEquals(app.packageManager.getInstalledApplications(0).size.toString(), dialogText(R.id.tvAppsCount))
        assertEquals("3", dialogText(R.id.tvFilesCount))

        // The unchanged APK is not hashed again, but its stored hash is still checked
        val report = ShadowDialog.getLatestDialog()
        activity.updateDashboardUI(true)
        activity.findViewById<View>(R.id.btnSmartScan).performClick()
        // Identity comparison: a new dialog instance means the second scan has finished.
        waitFor(30_000) { ShadowDialog.getLatestDialog() !== report }
        assertEquals("Threats Detected!", dialogText(R.id.tvDialogTitle))
    }

    @Test
    fun aModifiedFileIsCheckedAgain() {
        // getFileHash matches on path and last_modified together: the record stored at 1000 is
        // found, while asking with 2000 returns null, so a changed file is hashed anew.
        val db = ScanDatabaseHelper(app)
        db.updateFileRecord("/data/app/a.apk", 1000L, "00ff")
        assertEquals("00ff", db.getFileHash("/data/app/a.apk", 1000L))
        assertNull(db.getFileHash("/data/app/a.apk", 2000L))
    }

    @Test
    fun menuOpensSettingsShowsThePlanAndTogglesTheTheme() {
        val activity = start()
        clickMenu(activity, "License Settings")
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        clickMenu(activity, "Verify License Plan")
        // No key was ever stored, so the plan reads NONE.
        assertEquals("Plan: NONE\nKey: No License", dialogText(R.id.tvDialogMessage))
        clickMenu(activity, "Toggle Theme (Light/Dark)")
        // The first toggle from the default switches to night mode.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, prefs.getInt("theme_mode", 0))
    }

    @Test
    fun aNewFileInDownloadsReachesTheUserOnceTheShieldRuns() {
        // Granted up front so that the shield can start and watch Downloads without permission
        // prompts.
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.MANAGE_EXTERNAL_STORAGE
        )
        start()
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        File(downloads, "invoice.pdf").writeText("%PDF")
        // Only the start is checked, because the toast goes on past the file name.
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Real-time shield: new file invoice.pdf") == true }
    }
}
