/*
 * Shared constants: folder name, background tag, premium product ID, CSV name pattern.
 */
package com.example.sensors

const val FILESDIRECTORY = "BackgroundSensorsAppData"
const val BACKGROUND = "background"
const val PREMIUMSKU = "backgroundsensors_premium"
const val BACKGROUND_FILE_FORMAT = "%s_%s.csv"
