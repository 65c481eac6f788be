package com.example.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Environment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.android.billingclient.api.TestStore
import com.example.sensors.dummy.DummyContent
import com.example.sensors.services.DefaultService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowSensor

/**
 * The host's sensors and mounted storage for a run: the app keeps its sensor list and premium
 * status in globals, which outlive one test, so each test starts them anew here.
 */
object TestDevice {
    val sensorManager: SensorManager
        get() = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager

    fun start(vararg types: Int): List<Sensor> {
        LIST_SENSOR = listOf()
        DummyContent.SENSORITEMS.clear()
        DummyContent.SENSOR_ITEM_MAP.clear()
        isPremiumStatus = IsPremium.NONCHECKED
        TestStore.clear()
        DefaultService.isServiceStarted = false
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        return types.map { type ->
            ShadowSensor.newInstance(type).also { shadowOf(sensorManager).addSensor(it) }
        }
    }

    /** The rows of MainActivity's sensor list, by name. */
    fun sensorRows(main: MainActivity): Map<String, View> {
        val list = main.findViewById<RecyclerView>(R.id.sensor_list)!!
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .associateBy { it.findViewById<TextView>(R.id.content)!!.text.toString() }
    }

    /** Taps the sensor named so in MainActivity's list and starts the screen that opens. */
    fun openSensor(name: String): ActivityController<SensorActivity> {
        val main = Robolectric.setupActivity(MainActivity::class.java)
        sensorRows(main).getValue(name).performClick()
        return Robolectric.buildActivity(SensorActivity::class.java, shadowOf(main).nextStartedActivity).setup()
    }

    fun send(sensor: Sensor, vararg values: Float) {
        val event = SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
            .setTimestamp(System.nanoTime()).build()
        shadowOf(sensorManager).sendSensorEventToListeners(event)
    }
}
