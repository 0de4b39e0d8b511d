/*
 * Runs as a foreground service that only posts a low-importance notification; tapping the
 * notification opens MainActivity.
 */
package com.galdafen.av

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder

// Keeps the app's protection running in the foreground, with its own notification
class ProtectionService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NotificationManager::class.java)
        // Creating a channel whose id already exists does not add a second one, so repeating this
        // on every start command is harmless.
        manager.createNotificationChannel(
            NotificationChannel("PROTECTION_CHANNEL", "Real-time Protection", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, "PROTECTION_CHANNEL")
            .setContentTitle("Anti-Matter AV")
            .setContentText("Real-time protection is active")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentIntent(PendingIntent.getActivity(this, 0,
                Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
            .build()
        // startForeground needs a non-zero id; reusing 2 keeps a single notification across
        // repeated starts.
        startForeground(2, notification)
        // START_STICKY lets the system recreate the service after it is killed and call this
        // method again, possibly with a null intent.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
