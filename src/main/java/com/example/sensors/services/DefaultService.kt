/*
 * Foreground service driven by the intent action. "start" posts a notification and promotes the
 * service to the foreground, and "stop" removes the notification and stops the service. A
 * companion flag, set in onCreate and cleared in onDestroy, lets other code check for a running
 * instance without binding.
 */
package com.example.sensors.services

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.example.sensors.ActiveSensors
import com.example.sensors.R

class DefaultService : Service() {

    companion object {
        var isServiceStarted = false
    }

    override fun onBind(intent: Intent): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        isServiceStarted = true
    }

    override fun onDestroy() {
        super.onDestroy()
        isServiceStarted = false
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        // A null intent or any other action does nothing beyond keeping the service sticky.
        when (action) {
            "start" -> foregroundService()
            "stop" -> stopForegroundService()
        }

        return START_STICKY
    }

    private fun foregroundService() {
        // Tapping the notification opens ActiveSensors.
        val pendingIntent = Intent(this, ActiveSensors::class.java).let { notificationIntent ->
            PendingIntent.getActivity(this, 0, notificationIntent, 0)
        }

        // The notification uses channel id "channelId", which must already exist for it to show.
        Log.v("ForegroundService", "Starting foreground service.")

        // build notification:
        val notification: Notification = Notification.Builder(this, "channelId")
            .setContentTitle("Active Background Service")
            .setContentText("Sensor data is being logged in the background.")
            .setSmallIcon(R.drawable.ic_default_sensor)
            .setContentIntent(pendingIntent)
            .setTicker("Active Background Service")
            .build()

        // start notification:
        startForeground(1, notification)
    }

    fun stopForegroundService(){
        Log.v("ForegroundService", "Stop foreground service.")
        // Passing true also removes the notification. stopSelf then ends the service, and
        // onDestroy clears the flag.
        stopForeground(true)
        stopSelf()
    }

}
