/*
 * Records one gravity reading per start as a CSV row. onStartCommand registers the service as
 * listener for the default gravity sensor, and the first onSensorChanged call passes the event's
 * values to logValue. It then unregisters and stops the service. logValue appends "seconds,x,y,z"
 * to g-forcemeter_background.csv in the BackgroundSensorsAppData folder under the public Documents
 * directory, creating the folder and file if they are missing. The file, stream and writer fields
 * are set and closed within each logValue call.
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

class GravityService : Service(), SensorEventListener{
    private lateinit var sensorManager: SensorManager
    lateinit var myOutWriter: OutputStreamWriter
    lateinit var fOut: FileOutputStream
    lateinit var file: File

    /**
     * Returning null means clients cannot bind, so the service runs only through start requests.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.v("GravityService", "Starting service")
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_UI)

        // START_STICKY lets the system recreate the service after killing it and call
        // onStartCommand again with a null intent, which registers the listener anew.
        return START_STICKY
    }

    override fun onSensorChanged(event: SensorEvent?) {
        Log.v("GravityService", "onSensorChanged")
        // event!! throws if the framework ever passes null. values holds the x, y and z gravity
        // components in m/s².
        logValue(event!!.values, event.timestamp)

        Log.v("GravityService", "finishing service")
        sensorManager.unregisterListener(this)
        // Unregistering before stopSelf stops further sensor deliveries, so each start produces
        // one row.
        stopSelf()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    fun logValue(values: FloatArray, ts: Long) {
        // Log value to file
        Log.v("GravityService", String.format("Writing to file sensor %s", "Gravity"))

        val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        val dir: File = File(path, "/BackgroundSensorsAppData")
        if (!dir.exists()) {
            dir.mkdirs()
            Log.v("GravityService", "Directory created")
        }

        file = File(dir, String.format("%s_%s.csv", "g-forcemeter", "background"))

        if (!file.exists()) {
            file.createNewFile()
            Log.v("GravityService", "Creating file")
        } else {
            Log.v("GravityService", "File already existed")
        }

        // write to file
        fOut = FileOutputStream(file, true)
        // The row uses whole seconds from integer division, so 1700000000987 ms gives 1700000000.
        // Each value is rounded to two decimals, so 9.80665 gives 9.81.
        myOutWriter = OutputStreamWriter(fOut)
        // timestamp is event.timestamp if you want ns from [current] boot, or System currentTime /1000 for s from [unix] epoch
        myOutWriter.append("%d,%.2f,%.2f,%.2f\n".format(System.currentTimeMillis()/1000, values[0], values[1], values[2]))

        // Close stream
        myOutWriter.close()
        fOut.close()
    }

}
