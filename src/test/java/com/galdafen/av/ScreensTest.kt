/*
 * Builds each screen directly with Robolectric, including screens that sit behind MainActivity's
 * licence gate. Before that, each test gives the shadows what the screen reads: installed
 * packages, usage stats, a last known location or the server URL. Each test then works the screen
 * through its views and checks the text it shows. Screens that ask the server receive their answer
 * on NetworkClient's thread, so those tests use waitFor to pump the main looper before reading
 * results.
 */
package com.galdafen.av

import android.Manifest
import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Process
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder
import java.util.concurrent.TimeUnit

// The screens that MainActivity opens; those behind the licence gate are opened directly
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = Device.setUp()

    private fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun appInsightsListsTheWeeksMostUsedApps() {
        Device.install("com.example.chat", "Chat")
        Device.install("com.example.maps", "Maps")
        // Allows the usage-stats app-op for this app so that the usage figures can be read.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        val now = System.currentTimeMillis()
        // 90 plus 30 minutes make the 2h 0m total; Chat's 90 of 120 minutes is the 75 expected on
        // the chart and makes it the most used app.
        for ((pkg, minutes) in listOf("com.example.chat" to 90L, "com.example.maps" to 30L)) {
            shadowOf(app.getSystemService(UsageStatsManager::class.java)).addUsageStats(
                UsageStatsManager.INTERVAL_DAILY,
                UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(now - TimeUnit.DAYS.toMillis(1))
                    .setLastTimeStamp(now - 1000).setTotalTimeInForeground(TimeUnit.MINUTES.toMillis(minutes)).build()
            )
        }
        val activity = Robolectric.buildActivity(AppInsightsActivity::class.java).setup().get()
        assertEquals("2h 0m", text(activity, R.id.tvTotalTime))
        assertEquals("Most used: Chat", text(activity, R.id.tvMostUsedApp))
        assertEquals(75, activity.findViewById<ProgressBar>(R.id.pbUsageChart).progress)
        // One row for each package with usage.
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.rvAppUsage).adapter?.itemCount)
    }

    @Test
    fun scamGuardianFindsRemoteControlAppsAndListsBankingApps() {
        // A remote-control app, expected to be the only risk; My Bank is expected in the banking
        // list and Notes in neither.
        Device.install("com.anydesk.anydeskandroid", "AnyDesk")
        Device.install("com.example.mybank", "My Bank")
        Device.install("com.example.notes", "Notes")
        val activity = Robolectric.buildActivity(ScamGuardianActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.btnFullScan).performClick()
        // The screen is expected to check every installed package, not just the three added here.
        val installed = app.packageManager.getInstalledApplications(PackageManager.GET_META_DATA).size
        assertEquals("Apps checked: $installed", text(activity, R.id.tvScannedCount))
        // Only the start is checked, because more text follows the list.
        assertTrue(text(activity, R.id.tvRisksFound).startsWith("Risks found: 1\nAnyDesk\n"))
        assertEquals("Protected banking apps:\nMy Bank", text(activity, R.id.tvBankingAppsList))
    }

    @Test
    fun emailGuardLooksTheAddressUpAndRefusesAMalformedOne() {
        val activity = Robolectric.buildActivity(EmailGuardActivity::class.java).setup().get()
        fun check(email: String) {
            activity.findViewById<EditText>(R.id.etEmail).setText(email)
            activity.findViewById<View>(R.id.btnCheckBreach).performClick()
        }
        val result = activity.findViewById<View>(R.id.layoutResult)
        // An address with nothing after the at sign is refused before any request, so the result
        // area stays hidden.
        check("alice@")
        assertEquals("Please enter a valid e-mail address", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, result.visibility)

        // VendorServer trims the address and compares it ignoring case, so mixed case still finds
        // the two breaches.
        check("Alice@Example.com")
        waitFor { result.visibility == View.VISIBLE }
        assertEquals("Found in 2 breach(es)", text(activity, R.id.tvResultTitle))
        assertTrue(text(activity, R.id.tvResultDesc).startsWith("ExampleShop 2021\nPhotoCloud 2019"))

        check("carol@example.com")
        waitFor { result.visibility == View.VISIBLE }
        assertEquals("You're safe", text(activity, R.id.tvResultTitle))

        // Nothing listens on port 1, so the connection fails, NetworkClient hands null to the
        // callback and the screen reports the failure; Device.setUp resets the URL for the next
        // test.
        NetworkClient.baseUrl = "http://127.0.0.1:1/api"
        check("carol@example.com")
        waitFor { result.visibility == View.VISIBLE }
        assertEquals("Check failed", text(activity, R.id.tvResultTitle))
    }

    @Test
    fun smartParentingKeepsItsSwitchesAndShowsTheLastKnownLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Seeds the GPS provider's last fix, which the screen reads once location permission is
        // held.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.8584; longitude = 2.2945 }
        )
        val first = Robolectric.buildActivity(SmartParentingActivity::class.java).setup().get()
        first.findViewById<Switch>(R.id.switchContentFilter).performClick()
        first.findViewById<Switch>(R.id.switchLocation).performClick()
        // Coordinates are shown with five decimals.
        assertEquals("Location ON: 48.85840, 2.29450", text(first, R.id.tvLocationStatus))

        // A second instance reads the switches back, which shows that the first instance's choices
        // were saved.
        val reopened = Robolectric.buildActivity(SmartParentingActivity::class.java).setup().get()
        assertTrue(reopened.findViewById<Switch>(R.id.switchContentFilter).isChecked)
        assertEquals("Content filter ON: harmful sites are blocked", text(reopened, R.id.tvContentFilterStatus))
        // The screen time limit was never touched and stays off.
        assertEquals("Screen time limit OFF", text(reopened, R.id.tvTimeLimitStatus))
    }

    @Test
    fun settingsRefusesAnEmptyKeyAndShowsTheServersRefusal() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val activate = activity.findViewById<View>(R.id.btnUpdateLicense)
        // An empty key is refused locally with a toast, and the button stays enabled.
        activate.performClick()
        assertEquals("Please enter a license key", ShadowToast.getTextOfLatestToast())
        assertTrue(activate.isEnabled)

        activity.findViewById<EditText>(R.id.etLicenseKey).setText("AM-1234-5678")
        activate.performClick()
        // VendorServer answers 403 with a message; NetworkClient reads the error stream for codes
        // of 400 and up, so the message reaches the toast.
        waitFor { ShadowToast.getTextOfLatestToast() == "Activation failed: License key not recognised" }
        // The refusal leaves the licence status unchanged.
        assertEquals("No active license", text(activity, R.id.tvLicenseStatus))
    }

    @Test
    fun aboutOpensTheWebsiteAndCloses() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.btnWebsite).performClick()
        val sent = shadowOf(activity).nextStartedActivity
        // The website button sends a view intent to the browser rather than opening a screen of
        // the app.
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("https://vendor.example", sent.dataString)
        activity.findViewById<View>(R.id.btnCloseAbout).performClick()
        assertTrue(activity.isFinishing)
    }
}
