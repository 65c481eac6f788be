package com.example.sensors

import android.hardware.Sensor
import android.support.v7.widget.RecyclerView
import android.widget.TextView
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

        val list = activity.findViewById<RecyclerView>(R.id.sensor_list)!!
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        val names = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.content)!!.text.toString() }
        assertEquals(listOf("Gyroscope", "Light"), names.sorted())

        list.getChildAt(names.indexOf("Gyroscope")).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(SensorActivity::class.java.name, started.component!!.className)
        assertEquals(Sensor.TYPE_GYROSCOPE, started.getIntExtra(SENSOR_ID, 0))
    }
}
