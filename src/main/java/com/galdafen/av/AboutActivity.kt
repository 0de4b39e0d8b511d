/*
 * Shows the about screen: one button opens the vendor's website in whichever app handles a view
 * intent for that address, and the other closes the screen.
 */
package com.galdafen.av

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        findViewById<Button>(R.id.btnWebsite).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example")))
        }
        findViewById<Button>(R.id.btnCloseAbout).setOnClickListener { finish() }
    }
}
