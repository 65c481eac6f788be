/*
 * Records one rotation-vector reading per service start as a CSV row. Starting the service
 * registers this listener for the default rotation-vector sensor. The first event it receives goes
 * to logValue, which appends to a file under the public Documents directory. The listener is then
 * removed and the service stops itself.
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

class RotationVectorService: Service(), SensorEventListener {

    private lateinit var sensorManager: SensorManager
    lateinit var file: File
    lateinit var fOut: FileOutputStream
    lateinit var myOutWriter: OutputStreamWriter

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_UI)
        // START_STICKY asks the system to recreate the service if it is killed while started.
        return START_STICKY
    }

    // Logs a single reading, then stops the service.
    override fun onSensorChanged(event: SensorEvent?) {
        logValue(event!!.values, event.timestamp)

        // Unregistering before stopSelf keeps later events from adding more rows once the single
        // reading is logged.
        sensorManager.unregisterListener(this)
        stopSelf()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    fun logValue(values: FloatArray, ts: Long) {
        val documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        val folder = File(documentsDir, "BackgroundSensorsAppData")
        if (!folder.exists())
            folder.mkdirs()

        val fileName = String.format("%s_%s.csv", "rotation_vector", "background")
        file = File(folder, fileName)
        if (!file.exists())
            file.createNewFile()

        // Append mode keeps rows from earlier starts, and each call opens and closes its own
        // stream.
        fOut = FileOutputStream(file, true)
        myOutWriter = OutputStreamWriter(fOut)

        // Each row holds wall-clock seconds rather than the event timestamp, then the first three
        // vector components to two decimals; for example, 0.123, -0.5 and 0.3 are written as
        // 0.12,-0.50,0.30.
        val row = String.format("%d,%.2f,%.2f,%.2f\n", System.currentTimeMillis() / 1000,
            values[0], values[1], values[2])

        myOutWriter.append(row)

        myOutWriter.close()
        fOut.close()
    }
}
