/*
 * Helpers shared by the tests and RunApp. Device readies the emulated phone and installs packages.
 * waitFor pumps the main looper until a condition holds. dialogText reads the latest dialog, and
 * clickMenu drives the dashboard's popup menu.
 */
package com.galdafen.av

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.galdafen.av.stub.VendorServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

object Device {
    /**
     * Started on first use from the stubs directory under the working directory, then reused by
     * later calls.
     */
    private val vendor by lazy { VendorServer(File("stubs")) }

    // A phone's shared storage, and the vendor's server played by the stand-in from stubs/
    fun setUp() {
        // Gives getExternalStoragePublicDirectory a root, so Downloads resolves.
        ShadowEnvironment.addExternalDir("sdcard")
        // Set again on each call, which undoes any URL a previous test changed.
        NetworkClient.baseUrl = vendor.baseUrl
    }

    fun install(packageName: String, label: String, apk: File? = null) {
        val info = ApplicationInfo().also {
            it.packageName = packageName
            it.nonLocalizedLabel = label
            // The scanner hashes the file at sourceDir; packages installed without an APK have
            // none.
            it.sourceDir = apk?.path
        }
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .installPackage(PackageInfo().also { it.packageName = packageName; it.applicationInfo = info })
    }
}

// Runs the main looper until the condition holds: the app's network and scan threads post their results there
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    // Idled once first so that results already posted count at the first check.
    shadowOf(Looper.getMainLooper()).idle()
    while (!condition()) {
        // Throws IllegalStateException once the deadline has passed.
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun dialogText(id: Int): String? = ShadowDialog.getLatestDialog()?.findViewById<TextView>(id)?.text?.toString()

// Opens the dashboard's menu and picks the item with this title
fun clickMenu(activity: Activity, title: String) {
    activity.findViewById<View>(R.id.btnMenu).performClick()
    // Depth-first search of the popup's views for its first ListView.
    fun list(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { list(g.getChildAt(it)) } }
    val menu = list(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView)!!
    // Items are matched by their toString; an unknown title throws NoSuchElementException.
    val position = (0 until menu.adapter.count).first { menu.adapter.getItem(it).toString() == title }
    menu.performItemClick(null, position, menu.adapter.getItemId(position))
}
