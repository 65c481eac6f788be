/*
 * Takes one linear-acceleration reading each time the service is started and appends it as a CSV
 * row to a file under the public Documents directory. It then unregisters and stops itself.
 * Starting registers the listener, and the first event drives logValue. The file is opened and
 * closed for each row, so no stream stays open between starts.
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

class AccelerometerService : Service(), SensorEventListener {
    lateinit var fOut: FileOutputStream
    lateinit var file: File
    lateinit var myOutWriter: OutputStreamWriter
    private lateinit var sensorManager: SensorManager

    override fun onBind(intent: Intent): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager

        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION),
            SensorManager.SENSOR_DELAY_UI)

        return START_STICKY
    }

    override fun onSensorChanged(event: SensorEvent?) {
        val data = event!!.values
        val ts = event.timestamp
        logValue(data, ts)

        // Unregistering after the first event limits each start to a single row; another row needs
        // another start.
        sensorManager.unregisterListener(this)
        stopSelf()
    }

    fun logValue(values: FloatArray, ts: Long) {
        val rootPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        val dir = File(rootPath, "BackgroundSensorsAppData")
        if (!dir.exists()){
            dir.mkdirs()
        }
        // The name is fixed, so every run appends to linear_accelerometer_background.csv.
        val filename = String.format("%s_%s.csv", "linear_accelerometer", "background")
        file = File(dir, filename)
        if (!file.exists())
            file.createNewFile()
        fOut = FileOutputStream(file, true)
        myOutWriter = OutputStreamWriter(fOut)

        // A row holds whole seconds since the epoch, then x, y and z to two decimals; values
        // 0.126, -1.0, 9.81 give "<seconds>,0.13,-1.00,9.81".
        val csvLine = "%d,%.2f,%.2f,%.2f\n"
        myOutWriter.append(String.format(csvLine,
            System.currentTimeMillis() / 1000, values[0], values[1], values[2]
        ))
        myOutWriter.close()
        fOut.close()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

}
