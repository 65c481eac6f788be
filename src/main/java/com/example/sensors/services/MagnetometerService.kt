/*
 * Takes one magnetic field reading and appends its three axis values, in microtesla, as a CSV row
 * in the public Documents folder, then stops itself. onStartCommand registers for the default
 * magnetic field sensor. The first onSensorChanged hands the values to logValue, then unregisters
 * the listener and calls stopSelf, so further events are not logged for that start. logValue
 * creates the folder and file when they are absent and appends to the same file on every call.
 */
package com.example.sensors.services

import android.app.Service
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

class MagnetometerService: Service(), SensorEventListener {

    private lateinit var sensorManager: SensorManager

    lateinit var file: File
    lateinit var fOut: FileOutputStream
    lateinit var myOutWriter: OutputStreamWriter

    override fun onBind(intent: Intent): IBinder? {
        return null
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.v("MagnetometerService", "Starting service")
        this.sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        // The listener stays registered at the UI rate until the first event arrives in
        // onSensorChanged.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI)

        return START_STICKY
    }

    override fun onSensorChanged(sensorEvent: SensorEvent?) {
        Log.v("MagnetometerService", "onSensorChanged")
        val sensorValues = sensorEvent!!.values
        logValue(sensorValues, sensorEvent.timestamp)
        Log.v("MagnetometerService", "finishing service")
        // Unregistering before stopSelf ensures that a second event does not append another row.
        sensorManager.unregisterListener(this)
        this.stopSelf()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    fun logValue(values: FloatArray, ts: Long) {
        try{
            Log.v("MagnetometerService", String.format("Writing to file sensor %s", "Magnetometer"))

            val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
            // This resolves to the same BackgroundSensorsAppData folder as the other services,
            // despite the leading slash.
            val baseDir = File(path, "/BackgroundSensorsAppData")
            if (!baseDir.exists()) {
                baseDir.mkdirs()
                Log.v("MagnetometerService", "Directory created")
            }

            // The fixed name magnetometer_background.csv collects every reading in one file.
            file = File(baseDir,
                String.format("%s_%s.csv",
                    "magnetometer",
                    "background"
                )
            )
            if(!file.exists()){
                file.createNewFile()
                Log.v("MagnetometerService", "Creating file")
            } else {
                Log.v("MagnetometerService", "File already existed")
            }

            fOut = FileOutputStream(file,true)
            myOutWriter = OutputStreamWriter(fOut)
            // Each row has epoch seconds followed by x, y and z, e.g.
            // 1700000000,-12.00,3.50,40.25.
            myOutWriter.append(
                String.format("%d,%.2f,%.2f,%.2f\n",
                    System.currentTimeMillis() / 1000,
                    values[0],
                    values[1],
                    values[2]
                )
            )

            // Closing the writer flushes the row into fOut, and the stream is then closed as well.
            myOutWriter.close()
            fOut.close()

        } finally
        {

        }
    }
}
