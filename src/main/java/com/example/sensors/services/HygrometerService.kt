/*
 * Takes one relative-humidity reading per start and appends it as "seconds,percent" to
 * hygrometer_background.csv in the shared BackgroundSensorsAppData folder under Documents. It uses
 * the same register, log-once, unregister and stop flow as the gravity and gyroscope services, but
 * writes nothing to Logcat.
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

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter

class HygrometerService(): Service(), SensorEventListener {
    private lateinit var sensorManager: SensorManager
    lateinit var myOutWriter: OutputStreamWriter
    lateinit var fOut: FileOutputStream
    lateinit var file: File

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager

        // A device without a humidity sensor gets null from getDefaultSensor, so no event ever
        // arrives and nothing is written.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY), SensorManager.SENSOR_DELAY_UI)

        // START_STICKY asks the system to restart the service after it is killed, which registers
        // the listener again.
        return START_STICKY
    }

    override fun onSensorChanged(event: SensorEvent?) {
        // values[0] is relative humidity in percent. Only the first event is kept, because the
        // listener is removed right after logging it.
        logValue(event!!.values, event.timestamp)
        sensorManager.unregisterListener(this)
        stopSelf()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    fun logValue(values: FloatArray, ts: Long) {
        // Log value to file
        val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        val dir: File = File(path, "BackgroundSensorsAppData")
        if (!dir.exists()) {
            dir.mkdirs()
        }

        file = File(dir, String.format("%s_%s.csv", "hygrometer", "background"))
        if (!file.exists()) {
            file.createNewFile()
        }

        // write to file
        fOut = FileOutputStream(file, true)
        // A reading of 45.678 at 1700000000456 ms appends the row "1700000000,45.68".
        myOutWriter = OutputStreamWriter(fOut)
        // timestamp is event.timestamp if you want ns from [current] boot, or System currentTime /1000 for s from [unix] epoch
        myOutWriter.append("%d,%.2f\n".format(System.currentTimeMillis()/1000, values[0]))

        // Close stream
        myOutWriter.close()
        // Closing the writer already closed this stream, so this call has no further effect.
        fOut.close()
    }

}
