/*
 * Turns the device's sensor list into display items for the sensors that SENSORS_TO_USE names.
 * generateSensorItems walks LIST_SENSOR once, picks an icon for each sensor type, and adds an item
 * only when SENSORS_TO_USE has that type. addSensor keeps SENSORITEMS and SENSOR_ITEM_MAP in step,
 * keyed by id. Both collections are global state and are filled once.
 */
package com.example.sensors.dummy

import android.hardware.Sensor
import android.util.Log

import com.example.sensors.LIST_SENSOR
import com.example.sensors.SENSORS_TO_USE
import com.example.sensors.R

object DummyContent {

    val SENSORITEMS: MutableList<SensorItem> = ArrayList()
    val SENSOR_ITEM_MAP: MutableMap<String, SensorItem> = HashMap()

    fun generateSensorItems() {
        // Once the list has content, later calls return here, so the list is never rebuilt or
        // refreshed.
        if (! SENSORITEMS.isEmpty()) {
            return
        }

        // An item's id is the sensor's index in LIST_SENSOR, not its place in the filtered list,
        // so ids can skip numbers. For example, if index 2 is the first sensor used, its id is
        // "2".
        for((position, sensor) in LIST_SENSOR.withIndex()){
            Log.v("Sensor type", sensor.type.toString())
            val iconId = when (sensor.type) {
                Sensor.TYPE_MAGNETIC_FIELD -> R.drawable.ic_magnet
                Sensor.TYPE_GYROSCOPE -> R.drawable.ic_gyroscope
                Sensor.TYPE_LIGHT -> R.drawable.ic_light_meter
                Sensor.TYPE_PRESSURE -> R.drawable.ic_barometer
                Sensor.TYPE_PROXIMITY -> R.drawable.ic_proximity
                Sensor.TYPE_GRAVITY -> R.drawable.ic_gravity
                Sensor.TYPE_LINEAR_ACCELERATION -> R.drawable.ic_accelerometer
                Sensor.TYPE_ROTATION_VECTOR -> R.drawable.ic_rotation_vector
                Sensor.TYPE_RELATIVE_HUMIDITY -> R.drawable.ic_humidity
                Sensor.TYPE_AMBIENT_TEMPERATURE -> R.drawable.ic_thermometer
                else -> R.drawable.ic_default_sensor
            }

            if (SENSORS_TO_USE.containsKey(sensor.type))addSensor(createSensorItem(position, SENSORS_TO_USE[sensor.type], sensor.type, iconId))
        }
    }

    private fun addSensor(item: SensorItem) {
        // An item whose id is already in the map is ignored, so the first item with that id is
        // kept.
        if (SENSOR_ITEM_MAP.containsKey(item.id)) {
            return
        }
        SENSORITEMS.add(item)
        SENSOR_ITEM_MAP[item.id] = item
    }

    private fun createSensorItem(position: Int, name: String?, type: Int, iconId: Int)
            : SensorItem {

        // A null name becomes an empty string, and new items start inactive.
        return SensorItem(
            position.toString(), name ?: "", type, iconId, false
        )
    }

    fun createSensorItemWithActiveStatus(position: Int, name: String?, type: Int, iconId: Int, active: Boolean )
            : SensorItem {

        return SensorItem(
            position.toString(), name ?: "", type, iconId, active
        )
    }

    data class SensorItem(
        val id: String,
        val name: String,
        val type: Int,
        val iconId: Int,
        val active: Boolean
    ) {
        override fun toString(): String = name
    }

    /**
     * A dummy item representing a piece of content.
     */
    data class DummyItem(val id: String, val content: String, val details: String, val iconId: Int) {
        override fun toString(): String = content
    }
}
