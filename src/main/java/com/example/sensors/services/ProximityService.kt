/*
 * Reads the proximity sensor once and appends its first value with a timestamp to a CSV file in
 * the public Documents folder, then stops itself. Registration happens in onStartCommand. The
 * first event is written by logValue, after which the listener is removed and stopSelf is called.
 * Unlike the other services, it writes nothing to the log.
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
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter

class ProximityService: Service(), SensorEventListener {

    private lateinit var sensorManager: SensorManager

    lateinit var file: File
    lateinit var fOut: FileOutputStream
    lateinit var myOutWriter: OutputStreamWriter

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        this.sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        // The default proximity sensor reports distance in centimetres in values[0].
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_UI)

        return START_STICKY
    }

    override fun onSensorChanged(sensorEvent: SensorEvent?) {
        val sensorValues = sensorEvent!!.values
        logValue(sensorValues, sensorEvent.timestamp)
        // Removing the listener first prevents later events from writing extra rows before the
        // service stops.
        sensorManager.unregisterListener(this)
        this.stopSelf()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    fun logValue(values: FloatArray, ts: Long) {
        try{

            val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
            // This is the same folder the light and magnetometer services use.
            val baseDir = File(path, "BackgroundSensorsAppData")
            if (!baseDir.exists()) {
                baseDir.mkdirs()
            }

            // Every reading goes into the single file proximity_meter_background.csv.
            file = File(baseDir,
                String.format("%s_%s.csv",
                    "proximity_meter",
                    "background"
                )
            )
            if(!file.exists()){
                file.createNewFile()
            }

            // Append mode keeps earlier rows.
            fOut = FileOutputStream(file,true)
            myOutWriter = OutputStreamWriter(fOut)
            // Each row has epoch seconds and distance to two decimals, e.g. 1700000000,5.00.
            myOutWriter.append(
                String.format("%d,%.2f\n",
                    System.currentTimeMillis() / 1000,
                    values[0]
                )
            )

            myOutWriter.close()
            fOut.close()

        } finally
        {

        }
    }
}
