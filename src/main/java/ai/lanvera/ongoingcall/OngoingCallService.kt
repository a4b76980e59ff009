/*
 * Shows an ongoing-call notification from a foreground service that is driven by the companion's
 * start and stop. start packs the title, accent, duration and start time into intent extras and
 * launches the service. onStartCommand reads the extras back, creates the channel where needed,
 * builds the notification and promotes the service with startForeground, which must follow
 * startForegroundService promptly. Calling start again while the service runs rebuilds the
 * notification under the same id and replaces it. The service does not stop itself on hang-up;
 * only stop ends it.
 */
package ai.lanvera.ongoingcall

import ai.lanvera.mobile.R
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * Foreground service that shows the ongoing-call notification: the title, the duration text, the
 * accent colour, a chronometer from the call's start, and a "Hang up" action that broadcasts
 * [ACTION_HANG_UP] to this app only.
 */
class OngoingCallService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
        NotificationChannel(CHANNEL_ID, getString(R.string.ongoing_call_channel), NotificationManager.IMPORTANCE_LOW),
      )
    }
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across starts, and
    // setPackage limits the broadcast to this app.
    val hangUp = PendingIntent.getBroadcast(
      this,
      0,
      Intent(ACTION_HANG_UP).setPackage(packageName),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val accent = intent?.getStringExtra(EXTRA_ACCENT)
    val notification = NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_ongoing_call)
      .setContentTitle(intent?.getStringExtra(EXTRA_TITLE))
      .setContentText(intent?.getStringExtra(EXTRA_DURATION))
      .setColor(runCatching { Color.parseColor(accent) }.getOrDefault(Notification.COLOR_DEFAULT))
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setOngoing(true)
      .setUsesChronometer(true)
      .setShowWhen(true)
      .setWhen(intent?.getStringExtra(EXTRA_STARTED_AT)?.toLongOrNull() ?: System.currentTimeMillis())
      .addAction(0, getString(R.string.ongoing_call_hang_up), hangUp)
      .build()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
    // The system does not recreate the service after killing its process, so the notification is
    // not restored.
    return START_NOT_STICKY
  }

  companion object {
    const val ACTION_HANG_UP = "ai.lanvera.ongoingcall.HANG_UP"
    private const val CHANNEL_ID = "ongoing_call"
    private const val NOTIFICATION_ID = 1
    private const val EXTRA_TITLE = "title"
    private const val EXTRA_ACCENT = "accent"
    private const val EXTRA_DURATION = "duration"
    private const val EXTRA_STARTED_AT = "startedAt"

    /** Starts the service in the foreground; false when the system refuses to start it. */
    fun start(context: Context, title: String, accent: String, duration: String, startedAt: String): Boolean {
      val intent = Intent(context, OngoingCallService::class.java)
        .putExtra(EXTRA_TITLE, title)
        .putExtra(EXTRA_ACCENT, accent)
        .putExtra(EXTRA_DURATION, duration)
        .putExtra(EXTRA_STARTED_AT, startedAt)
      return try {
        val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          context.startForegroundService(intent)
        } else {
          context.startService(intent)
        }
        started != null
      } catch (e: IllegalStateException) {
        // startForegroundService throws IllegalStateException when the app may not start a service
        // from the background; callers then get false.
        false
      }
    }

    fun stop(context: Context): Boolean = context.stopService(Intent(context, OngoingCallService::class.java))
  }
}
