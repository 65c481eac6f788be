@file:JvmName("PreferencesActivityKt")

package com.example.sensors

/**
 * @var SHOW_LOG_PREFERENCE Constante para el sharedPreferences para que se muestren los logs
 * @var TEMPERATURE_PREFERENCE Constante para el sharedPreferences de la temperatura para que se cambie a la String deseada
 * @var PREMIUM_DIALOG_SHOW Constante para el sharedPreferences de premium.
 */
var PREMIUM_DIALOG_SHOW = "show_premium_dialog"
var SHOW_LOG_PREFERENCE = "show_log"
var TEMPERATURE_PREFERENCE = "list_preference_temperature"
