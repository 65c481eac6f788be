/*
 * Hosts SettingsFragment as the whole screen. It has no layout of its own and replaces
 * android.R.id.content with a new fragment each time it is created.
 */
package com.example.sensors

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.example.sensors.fragments.SettingsFragment

class PreferencesActivity : AppCompatActivity() {
   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      supportFragmentManager.beginTransaction()
         .replace(android.R.id.content, SettingsFragment())
         .commit()
   }
}
