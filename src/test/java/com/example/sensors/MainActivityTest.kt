/*
 * Robolectric test of the main sensor list. Only supported sensors get a row, and tapping a row
 * starts SensorActivity with the sensor's type in the SENSOR_ID extra.
 */
package com.example.sensors

import android.hardware.Sensor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun listsTheSupportedSensorsAndOpensTheTappedOne() {
        TestDevice.start(Sensor.TYPE_LIGHT, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE)
        val activity = Robolectric.setupActivity(MainActivity::class.java)

        val rows = TestDevice.sensorRows(activity)
        // The plain accelerometer is registered but gets no row; only gyroscope and light are
        // listed.
        assertEquals(listOf("Gyroscope", "Light"), rows.keys.sorted())

        rows.getValue("Gyroscope").performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(SensorActivity::class.java.name, started.component!!.className)
        // getIntExtra defaults to 0 here, so a missing extra fails the check instead of passing by
        // chance.
        assertEquals(Sensor.TYPE_GYROSCOPE, started.getIntExtra(SENSOR_ID, 0))
    }
}
