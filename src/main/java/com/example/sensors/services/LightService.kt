/*
 * Records one ambient light reading in lux and appends it to a CSV file in the public Documents
 * folder, then shuts the service down. onStartCommand registers the service as the listener for
 * the default light sensor. The first onSensorChanged passes the event's values to logValue,
 * unregisters the listener and stops the service. logValue finds or creates the folder and file on
 * every call, opens the file for appending and writes one row.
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
import java.text.SimpleDateFormat
import java.util.Calendar

class LightService: Service(), SensorEventListener {

    private lateinit var sensorManager: SensorManager

    /**
     * These are reassigned on every logValue call and only live for the duration of one write.
     */
    lateinit var file: File
    lateinit var fOut: FileOutputStream
    lateinit var myOutWriter: OutputStreamWriter

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.v("LightmeterService", "Starting service")
        this.sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT), SensorManager.SENSOR_DELAY_UI)

        // START_STICKY lets the system restart the service after it is killed, and the restart
        // runs this method again, which registers the listener again.
        return START_STICKY
    }

    override fun onSensorChanged(sensorEvent: SensorEvent?) {
        Log.v("LightmeterService", "onSensorChanged")
        // The framework delivers a non-null event here, and !! throws NullPointerException if it
        // ever does not.
        val sensorValues = sensorEvent!!.values
        logValue(sensorValues, sensorEvent.timestamp)
        Log.v("LightmeterService", "finishing service")
        // The listener is unregistered before the service stops, so no later event adds a second
        // row for this start.
        sensorManager.unregisterListener(this)
        this.stopSelf()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    fun logValue(values: FloatArray, ts: Long) {
        try{
            Log.v("LightmeterService", String.format("Writing to file sensor %s", "light"))

            val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
            // The leading slash is still resolved under path, so this is the same folder that the
            // other sensor services write to.
            val baseDir = File(path, "/BackgroundSensorsAppData")
            if (!baseDir.exists()) {
                baseDir.mkdirs()
                Log.v("LightmeterService", "Directory created")
            }
            val currentMoment = Calendar.getInstance()
            val currentDay = currentMoment.time
            val formatter = SimpleDateFormat("yyyy-MM-dd_HH:mm:ss")
            formatter.format(currentDay)

            // The file name is fixed as lightmeter_background.csv, so every reading goes into one
            // file.
            file = File(baseDir,
                String.format("%s_%s.csv",
                    "lightmeter",
                    "background"
                )
            )
            if(!file.exists()){
                file.createNewFile()
                Log.v("LightmeterService", "Creating file")
            } else {
                Log.v("LightmeterService", "File already existed")
            }

            // Opening in append mode keeps earlier rows instead of truncating the file.
            fOut = FileOutputStream(file,true)
            myOutWriter = OutputStreamWriter(fOut)
            // Row format is epoch seconds and lux to two places, e.g. 1700000000123 ms and 12.5
            // lux give 1700000000,12.50.
            myOutWriter.append(
                String.format("%d,%.2f\n",
                    System.currentTimeMillis() / 1000,
                    values[0]
                )
            )

            // Closing the writer flushes its buffered text into fOut and closes fOut with it.
            myOutWriter.close()

        } finally
        {
            // The isInitialized check avoids an UninitializedPropertyAccessException when an
            // exception is thrown before fOut is first assigned.
            if (this::fOut.isInitialized) fOut.close()
        }
    }
}
