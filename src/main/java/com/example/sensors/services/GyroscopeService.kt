/*
 * Logs one gyroscope reading per start, following the same register, log-once, unregister and stop
 * sequence as the gravity service. Each reading becomes a "seconds,x,y,z" row of rotation rates
 * appended to gyroscope_background.csv in the shared BackgroundSensorsAppData folder under
 * Documents. Unlike the gravity service, logValue closes the file stream in a finally block, so
 * the stream is released even when writing fails.
 */
package com.example.sensors.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Environment
import android.os.IBinder
import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class GyroscopeService : Service(), SensorEventListener {
    private lateinit var sensorManager: SensorManager
    lateinit var myOutWriter: OutputStreamWriter
    lateinit var fOut: FileOutputStream
    lateinit var file: File

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.v("GyroscopeService", "Starting service")
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // getDefaultSensor returns null on a device without a gyroscope. registerListener then
        // returns false and no event arrives, so no row is written and the service stays started.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_UI)

        return START_STICKY
    }

    override fun onSensorChanged(event: SensorEvent?) {
        Log.v("Gyroscope", "onSensorChanged")
        // Only the first event is logged. Its values are rotation rates around x, y and z in
        // radians per second.
        logValue(event!!.values, event.timestamp)

        Log.v("Gyroscope", "finishing service")
        sensorManager.unregisterListener(this)
        // After this the service ends, and a later start request registers the listener again from
        // scratch.
        stopSelf()


    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    fun logValue(values: FloatArray, ts: Long) {
        // Log value to file
        Log.v("Gyroscope", String.format("Writing to file sensor %s", "gyroscope"))

        val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        // File(parent, child) resolves the child under the parent even with a leading slash, so
        // this is Documents/BackgroundSensorsAppData, the same folder the other services use.
        val dir: File = File(path, "/BackgroundSensorsAppData")
        if (!dir.exists()) {
            dir.mkdirs()
            Log.v("Gyroscope", "Directory created")
        }

        val cal: Calendar = Calendar.getInstance()
        val time: Date = cal.getTime()
        // The formatted date is discarded, so the file name below stays fixed.
        val sdf = SimpleDateFormat("yyyy-MM-dd_HH:mm:ss")
        sdf.format(time)

        file = File(dir, String.format("%s_%s.csv", "gyroscope", "background"))
        if (!file.exists()) {
            file.createNewFile()
            Log.v("Gyroscope", "Creating file")
        } else {
            Log.v("Gyroscope", "File already existed")
        }

        // write to file
        fOut = FileOutputStream(file, true)
        myOutWriter = OutputStreamWriter(fOut)
        // The finally block runs whether formatting, appending or closing the writer throws. When
        // the writer closed normally it already closed fOut, and a second close has no further
        // effect.
        try {
            // timestamp is event.timestamp if you want ns from [current] boot, or System currentTime /1000 for s from [unix] epoch
            myOutWriter.append("%d,%.2f,%.2f,%.2f\n".format(System.currentTimeMillis()/1000, values[0], values[1], values[2]))

            // Close stream
            myOutWriter.close()
        } finally {
            fOut.close()
        }
    }

}
