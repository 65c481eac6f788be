/*
 * Shows a diagnostic screen listing the names of device sensors whose type is a key in
 * SENSORS_TO_USE, plus the count and text of the DummyContent sensor items. It only reads the
 * globals that MainActivity fills, so each value reflects whatever those globals hold when this
 * screen is created.
 */
package com.example.sensors

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.TextView

import com.example.sensors.dummy.DummyContent

class LoggingActivity : AppCompatActivity() {
   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)

      setContentView(R.layout.activity_logging)

      var sensorListString = ""

      // Keeps the order that getSensorList returned, and each matching sensor adds its own line,
      // so several sensors of one type each appear.
      for (i in LIST_SENSOR.listIterator()){
         if(SENSORS_TO_USE.containsKey(i.type)) {
           val logText = "${i.name}\n"
           sensorListString += String.format(logText)
         }
      }

      val textViewSensors:TextView = findViewById(R.id.listSensors)
      textViewSensors.text = sensorListString
      val totalListSensors:TextView = findViewById(R.id.totalListSensors)
      totalListSensors.text = DummyContent.SENSORITEMS.size.toString()
      val sensorsItemMap:TextView = findViewById(R.id.sensorsItemMap)
      sensorsItemMap.text = DummyContent.SENSOR_ITEM_MAP.toString()
   }

}
