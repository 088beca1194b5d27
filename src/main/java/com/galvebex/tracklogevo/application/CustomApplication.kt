/*
 * Publishes the Application instance through a static field so code without its own Context can
 * reach one, and on Android O or later registers the high-importance channel that notifications
 * need; the field stays null until onCreate runs.
 */
package com.galvebex.tracklogevo.application

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

class CustomApplication: Application() {

    companion object {
        var mContext: Context? = null
        fun getContext(): Context? {
            return mContext
        }
    }

    override fun onCreate() {
        super.onCreate()
        mContext = this
        // The channel that MyFirebaseMessagingService posts to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)
                .createNotificationChannel(NotificationChannel("1", "Alertas", NotificationManager.IMPORTANCE_HIGH))
        }
    }
}
