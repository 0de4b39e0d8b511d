/*
 * Runs the app from the command line: main hands AppSession to JUnitCore so that Robolectric
 * supplies Android, and it turns the outcome into the exit code. The session grants the app's
 * permissions, opens MainActivity and performs the steps from the steps system property in order.
 * After the start and after each step it prints intents sent outside the app, any new toast, and
 * the view tree of the showing dialog or top screen. screens is the stack of open activities: open
 * pushes onto it, and show removes finished ones and pushes activities that the top screen started
 * in this app.
 */
package com.galdafen.av

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.system.exitProcess

/**
 * The app's start: `mvn -q test-compile exec:exec@run-app [-Dsteps="..."]`. Android, the host, is played by
 * Robolectric; the vendor's server by the stand-in stubs/VendorServer.kt on 127.0.0.1. Launches MainActivity
 * and prints what the screen shows after the start and after each step (separated by ';'):
 * click:ID (on the dialog or screen on top), menu:TITLE, type:ID=TEXT, open:ACTIVITY, back, download:FILE
 * (a new file in Downloads).
 */
object RunApp {
    @JvmStatic
    fun main(args: Array<String>) {
        // Run as a test so that the Robolectric runner sets up the Android environment before
        // run() starts.
        val result = JUnitCore.runClasses(AppSession::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        // exitProcess ends the JVM even while app or server threads are still running.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

// Not named *Test: Surefire leaves it to RunApp
@RunWith(RobolectricTestRunner::class)
class AppSession {
    private val screens = mutableListOf<Activity>()
    /**
     * Toasts already reported, so that show prints only one shown since then.
     */
    private var toasts = 0

    @Test
    fun run() {
        Device.setUp()
        // The user allows what the app asks for, all-files access included
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.MANAGE_EXTERNAL_STORAGE
        )
        open(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java))
        show("start")
        // An unset or empty property gives no steps; "menu:License Settings; back" yields two.
        for (step in System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val action = step.substringBefore(':')
            val arg = step.substringAfter(':')
            val top = screens.last()
            when (action) {
                "click" -> find(arg).performClick()
                "menu" -> clickMenu(top, arg)
                "type" -> (find(arg.substringBefore('=')) as EditText).setText(arg.substringAfter('='))
                "open" -> open(Intent(top, Class.forName("com.galdafen.av.$arg")))
                "back" -> ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.dismiss() ?: top.finish()
                "download" -> File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), arg).writeText(arg)
                else -> error("unknown step: $step")
            }
            show(step)
        }
    }

    private fun find(name: String): View {
        // Looks the view id up by field name; an unknown name throws and fails the run.
        val id = R.id::class.java.getField(name).getInt(null)
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        // A showing dialog is searched first, then the top screen when the dialog lacks the id.
        return dialog?.findViewById(id) ?: screens.last().findViewById(id)
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent) {
        // Only explicit intents can be opened; a missing component throws.
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        screens += Robolectric.buildActivity(type, intent).setup().visible().get()
    }

    private fun show(step: String) {
        // The app's threads (network, scans) post their results to the main looper
        repeat(40) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        screens.removeAll { it.isFinishing }
        // Drains every intent the top screen started during the step.
        val started = generateSequence { shadowOf(screens.last()).nextStartedActivity }.toList()
        println("== after $step")
        for (intent in started.reversed()) {
            // Screens of this app are opened and stacked; other intents, such as a browser view,
            // are only printed.
            if (intent.component?.packageName == RuntimeEnvironment.getApplication().packageName) open(intent)
            else println("Intent sent: $intent")
        }
        // Only the newest text is printed, even when a step raised several toasts.
        if (ShadowToast.shownToastCount() > toasts) println("Toast: ${ShadowToast.getTextOfLatestToast()}")
        toasts = ShadowToast.shownToastCount()
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        println(if (dialog != null) "Dialog:" else "Screen: ${screens.last().javaClass.simpleName}")
        dump(dialog?.window?.decorView ?: screens.last().window.decorView)
    }

    private fun dump(v: View) {
        // Hidden views are skipped together with their children.
        if (v.visibility != View.VISIBLE) return
        // Reverse lookup of the id's name among R.id's fields.
        val id = R.id::class.java.fields.firstOrNull { it.getInt(null) == v.id }?.name
        val state = (v as? CompoundButton)?.let { if (it.isChecked) " [on]" else " [off]" } ?: ""
        val text = (v as? TextView)?.text?.takeIf { it.isNotEmpty() }
        // Views with neither an id name nor text are not printed, but their children are still
        // visited; a view with text and no id name is shown by its class name.
        if (id != null || text != null) println("  ${id ?: v.javaClass.simpleName}: ${text ?: ""}$state".trimEnd())
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i))
    }
}
