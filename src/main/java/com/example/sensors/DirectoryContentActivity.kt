/*
 * Shows the app's data files as a one-line-per-item list. DirectoryContentItem.generateValues
 * fills DirectoryContentItem.CONTENTITEMS, and the list is then handed through an ArrayAdapter to
 * the directoryList view.
 */
package com.example.sensors

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ArrayAdapter
import android.widget.ListView

import com.example.sensors.dummy.DirectoryContentItem

/**
 * Lista los ficheros de datos de la app, ordenados por nombre
 */
class DirectoryContentActivity : AppCompatActivity() {
   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      setContentView(R.layout.activity_directory_content)
      // This runs before the adapter is built, so the list passed to it already holds this
      // launch's values. Each item's toString becomes one row.
      DirectoryContentItem.generateValues()
      val list: ListView = findViewById(R.id.directoryList)
      list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, DirectoryContentItem.CONTENTITEMS)
   }
}
