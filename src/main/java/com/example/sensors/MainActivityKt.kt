@file:JvmName("MainActivityKt")

package com.example.sensors

import android.hardware.Sensor

/**
 * Clave del extra con el ID del sensor que se pasa a la clase SensorActivity
 */
const val SENSOR_ID = "com.example.sensor.ID"

/**
 * @var LIST_SENSOR Estado global con los sensores del dispositivo
 * @var isPremiumStatus Status del usuario
 * @var SENSORS_TO_USE IDs de los sensores que se usan, con su nombre
 */
var isPremiumStatus = IsPremium.NONCHECKED
var LIST_SENSOR = listOf<Sensor>()
var SENSORS_TO_USE: HashMap<Int,String> = hashMapOf()


// Permisos
var MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 2
var MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_EXPORT = 3
var MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_EXPORT_BACKGROUND = 4
