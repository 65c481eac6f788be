/*
 * Displays the how-to layout and holds no state or behaviour beyond inflating it.
 */
package com.example.sensors

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

class HowToActivity : AppCompatActivity() {
   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      setContentView(R.layout.activity_how_to)
   }
}
