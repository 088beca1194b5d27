/*
 * Turns Firebase Cloud Messaging events into app actions. onNewToken hands each new token to
 * CustomFCMTokenManager.saveToken, along with whatever getNewToken() currently returns.
 * onMessageReceived takes the title and body from the message's notification part, and
 * "IdVehiculo" and "Placa" from its data map. It posts a system notification on channel "1" that
 * opens MainActivity with those two extras.
 */
package com.galvebex.tracklogevo.service

import android.app.PendingIntent
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.data_manager.CustomFCMTokenManager
import com.galvebex.tracklogevo.ui.activity.main.MainActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {


    override fun onNewToken(token: String) {
        super.onNewToken(token)
        CustomFCMTokenManager.saveToken(token, CustomFCMTokenManager.getNewToken() ?: "")
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val notification = remoteMessage.notification

        val intent = Intent(this, MainActivity::class.java)
        // A key missing from the data map gives null here, and that null is then put into the
        // intent as the extra.
        val idUnidad = remoteMessage.data.get("IdVehiculo")
        val placa = remoteMessage.data.get("Placa")

        intent.putExtra("IdVehiculo",idUnidad)
        intent.putExtra("Placa",placa)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every message and
        // overwrites its extras, so tapping an older notification opens MainActivity with the
        // latest vehicle's IdVehiculo and Placa.
        val pendingIntent = PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val sound: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // Channel "1" is registered by CustomApplication.
        val notificationBuilder = NotificationCompat.Builder(this,"1")
            .setLargeIcon(BitmapFactory.decodeResource(resources,R.mipmap.ic_launcher))
            .setSmallIcon(R.mipmap.ic_launcher)
            // A data-only message has no notification part, and then no title or text.
            .setContentTitle(notification?.title)
            .setContentText(notification?.body)
            .setAutoCancel(true)
            .setSound(sound)
            .setContentIntent(pendingIntent)

        val notificationManager = NotificationManagerCompat.from(applicationContext)
        // The fixed id 0 makes each new message replace the previous notification instead of
        // adding another one.
        notificationManager.notify(0,notificationBuilder.build())


    }








}
