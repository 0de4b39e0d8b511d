/*
 * Shows foreground app usage over the past seven days once Usage Access is granted. onCreate binds
 * the views and either opens the Usage Access settings or loads data, and onResume reloads
 * whenever the permission is present. loadUsageStats sums time per package, builds UsageItem rows
 * for the 15 largest, and fills the total-time text and the top app's share bar.
 */
package com.galdafen.av

import android.app.AppOpsManager
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import java.util.HashMap
import java.util.concurrent.TimeUnit

class AppInsightsActivity : AppCompatActivity() {

    private lateinit var rvAppUsage: RecyclerView
    private lateinit var pbUsageChart: ProgressBar
    private lateinit var tvTotalTime: TextView
    private lateinit var tvMostUsedApp: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_insights)
        window.statusBarColor = Color.parseColor("#0f172a")

        rvAppUsage = findViewById(R.id.rvAppUsage)
        pbUsageChart = findViewById(R.id.pbUsageChart)
        tvTotalTime = findViewById(R.id.tvTotalTime)
        tvMostUsedApp = findViewById(R.id.tvMostUsedApp)

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }

        if (!hasUsageStatsPermission()) {
            startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
            Toast.makeText(this, "Please grant Usage Access to view insights", Toast.LENGTH_LONG).show()
        } else {
            loadUsageStats()
        }
    }

    override fun onResume() {
        super.onResume()
        if (hasUsageStatsPermission()) {
            loadUsageStats()
        }
    }

    /**
     * Reads the app-op mode for this app's uid and package, and treats any mode other than
     * MODE_ALLOWED as not granted.
     */
    private fun hasUsageStatsPermission(): Boolean {
        val appOps = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
            android.os.Process.myUid(), packageName)
        return mode == AppOpsManager.MODE_ALLOWED
    }

    private fun loadUsageStats() {
        val usageStatsManager = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val calendar = Calendar.getInstance()
        val endTime = calendar.timeInMillis
        // The window is a rolling seven days ending now, not aligned to midnight.
        calendar.add(Calendar.DAY_OF_YEAR, -7)
        val startTime = calendar.timeInMillis

        // Daily buckets can return several UsageStats for one package across the window, which is
        // why the loop below adds into the map instead of assigning.
        val usageStatsList: List<UsageStats> = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, startTime, endTime)

        val usageMap = HashMap<String, Long>()
        var totalTime = 0L

        for (stats in usageStatsList) {
            val packageName = stats.packageName
            val timeInForeground = stats.totalTimeInForeground
            if (timeInForeground > 0) {
                usageMap[packageName] = (usageMap[packageName] ?: 0L) + timeInForeground
                // totalTime counts every package with foreground time, including ones later
                // skipped, not found or cut past the top 15, so the bar shows a share of all
                // foreground time.
                totalTime += timeInForeground
            }
        }

        val pm: PackageManager = packageManager
        val displayList = mutableListOf<UsageItem>()

        for ((packageName, time) in usageMap) {
            try {
                // getApplicationInfo throws for packages that are not installed, and the catch
                // below drops them from the rows.
                val appInfo: ApplicationInfo = pm.getApplicationInfo(packageName, 0)
                val name = pm.getApplicationLabel(appInfo).toString()
                val icon = pm.getApplicationIcon(appInfo)
                if ((appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0 && time <= 600000) {
                    continue // skip system apps unless used for more than 10 minutes
                }
                displayList.add(UsageItem(name, icon, time))
            } catch (e: Exception) {
                // Ignore apps not found
            }
        }

        // Sort descending by time
        displayList.sortByDescending { it.time }

        // Limit to top 15
        val limitedList = displayList.take(15)

        // Each load sets a new adapter and layout manager, replacing the rows from any earlier
        // load.
        val adapter = UsageAdapter(limitedList, totalTime)
        rvAppUsage.layoutManager = LinearLayoutManager(this)
        rvAppUsage.adapter = adapter

        // Format total time
        val hours = TimeUnit.MILLISECONDS.toHours(totalTime)
        // Example: totalTime 12,300,000 ms gives 3 hours and 205 minutes, and 205 % 60 = 25, so
        // the text reads 3h 25m.
        val minutes = TimeUnit.MILLISECONDS.toMinutes(totalTime) % 60
        tvTotalTime.text = "${hours}h ${minutes}m"

        // Most used
        if (limitedList.isNotEmpty()) {
            // When the list is empty, this label and the bar keep their previous values.
            tvMostUsedApp.text = "Most used: ${limitedList[0].name}"
            val maxTime = if (totalTime > 0) totalTime else 1L
            // Example: a top app with 6,150,000 ms out of 12,300,000 gives 0.5 × 100 = 50, and
            // toInt truncates any fraction.
            val progressPercent = ((limitedList[0].time.toFloat() / maxTime) * 100).toInt()
            pbUsageChart.progress = progressPercent
        }
    }
}
