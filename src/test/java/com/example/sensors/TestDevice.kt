package com.example.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import com.example.sensors.dummy.DummyContent
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/**
 * The host's sensors for a run: the app keeps its sensor list and premium status in globals,
 * which outlive one test, so each test starts them anew here.
 */
object TestDevice {
    val sensorManager: SensorManager
        get() = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager

    fun start(vararg types: Int): List<Sensor> {
        LIST_SENSOR = listOf()
        DummyContent.SENSORITEMS.clear()
        DummyContent.SENSOR_ITEM_MAP.clear()
        isPremiumStatus = IsPremium.NONCHECKED
        return types.map { type ->
            ShadowSensor.newInstance(type).also { shadowOf(sensorManager).addSensor(it) }
        }
    }

    fun send(sensor: Sensor, vararg values: Float) {
        val event = SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
            .setTimestamp(System.nanoTime()).build()
        shadowOf(sensorManager).sendSensorEventToListeners(event)
    }
}
