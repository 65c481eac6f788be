/*
 * Records one ambient-temperature reading per service start as a CSV row, in the unit chosen in
 * the default shared preferences. onStartCommand registers the listener and copies the unit
 * setting into temperatureSetting, which logValue reads when it writes. The first event is
 * appended to a file under the public Documents directory. The listener is then removed and the
 * service stops itself.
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
import android.support.v7.preference.PreferenceManager
import com.example.sensors.TEMPERATURE_PREFERENCE
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter

class TemperatureService: Service(), SensorEventListener {

    private lateinit var sensorManager: SensorManager
    /**
     * Only the exact string "Fahrenheit" triggers conversion; any other value, including this
     * default, leaves the reading in Celsius as delivered.
     */
    private var temperatureSetting = "Celsius"
    lateinit var file: File
    lateinit var fOut: FileOutputStream
    lateinit var myOutWriter: OutputStreamWriter

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE), SensorManager.SENSOR_DELAY_UI)
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Falls back to "Celsius" when the preference has never been stored.
        temperatureSetting = defaultSharedPreferences.getString(TEMPERATURE_PREFERENCE, "Celsius")!!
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

        val fileName = String.format("%s_%s.csv", "temperature", "background")
        file = File(folder, fileName)
        if (!file.exists())
            file.createNewFile()

        // Append mode keeps rows from earlier starts, and each call opens and closes its own
        // stream.
        fOut = FileOutputStream(file, true)
        myOutWriter = OutputStreamWriter(fOut)

        var value = values[0]
        if (temperatureSetting == "Fahrenheit")
            // The sensor reports Celsius, so a reading of 20 becomes 9*20/5+32 = 68.
            value = (9 * value)/5 + 32

        // The row holds wall-clock seconds rather than the event timestamp, then the value to two
        // decimals, such as 68.00.
        val row = String.format("%d,%.2f\n", System.currentTimeMillis() / 1000, value)

        myOutWriter.append(row)

        myOutWriter.close()
        fOut.close()
    }
}
