/*
 * Turns Firebase Cloud Messaging pushes into system notifications that open MainActivity,
 * optionally carrying an "open_url" value as the "url" extra. onMessageReceived can call
 * sendNotification twice for one message: once for a data payload with "title" and "message", and
 * once for a notification payload. Both calls post under notification id 0, so the second replaces
 * the first. onNewToken stores each refreshed registration token in shared preferences.
 */
package it.lorrania.mgw.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import it.lorrania.mgw.presentation.main.MainActivity
import it.galvotec.havanaecom.designsystem.R
import it.galvotec.havanaecom.model.log.log
import it.galvotec.havanaecom.model.log.logD
import it.galvotec.havanaecom.model.sp.notificationToken

class MessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        remoteMessage.logD("Notification")

        // Data payload carrying its own title and message
        if (remoteMessage.data.containsKey("title") && remoteMessage.data.containsKey("message")) {
            // Both keys must be present, but the values read from the map may still be null.
            sendNotification(
                remoteMessage.data["message"],
                remoteMessage.data["title"],
                remoteMessage.data["open_url"]
            )
        }

        // Notification payload
        remoteMessage.notification?.run {
            // Title and body come from the notification payload, while the URL is still read from
            // the data map.
            sendNotification(
                body,
                title,
                url = remoteMessage.data["open_url"]
            )
        }
    }

    override fun onNewToken(token: String) {
        // Opens the same preferences file name that the delete-account preview uses.
        val preferences = baseContext.getSharedPreferences("havana_ecom_shared_preferences", Context.MODE_PRIVATE)
        preferences.notificationToken = token
    }

    private fun sendNotification(messageBody: String?, title: String?, url: String?) {
        url.log("url notification")
        Intent(this, MainActivity::class.java).apply {
            // Combining NEW_TASK with CLEAR_TASK clears any existing task, so tapping the
            // notification starts MainActivity fresh with this intent.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK.or(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            url?.let {
                // The extra is added only when a URL was sent, so MainActivity sees no "url" key
                // otherwise.
                putExtra("url", it)
            }
        }
            .let { intent ->
                // UPDATE_CURRENT puts this message's "url" into the PendingIntent kept under request
                // code 0, which would otherwise still carry the first message's extras.
                val pendingIntent =
                    PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                val channelId = getString(R.string.default_notification_channel_id)
                val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                val notificationBuilder = NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(it.lorrania.mgw.R.drawable.icona).setContentTitle(title)
                    .setContentText(messageBody).setAutoCancel(true).setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent)
                val notificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Notification channels exist only from API 26. Creating a channel again with the
                // same id is allowed, and an existing channel keeps its importance.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationManager.createNotificationChannel(
                        NotificationChannel(
                            channelId,
                            getString(it.lorrania.mgw.R.string.app_name),
                            NotificationManager.IMPORTANCE_HIGH,
                        )
                    )
                }
                // A fixed id of 0 means each new notification replaces the one still showing
                // instead of stacking.
                notificationManager.notify(0, notificationBuilder.build())
            }
    }

    companion object {
        private const val TAG = "Notification"
    }
}
