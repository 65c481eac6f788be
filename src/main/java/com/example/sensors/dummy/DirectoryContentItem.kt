/*
 * Builds a shared list of the file names found in the app's folder under the public Documents
 * directory. generateValues creates that folder if it is missing, clears the list, adds one item
 * per directory entry and then sorts the items by name. The smaller methods are the steps it
 * calls, and CONTENTITEMS is global state that other code reads.
 */
package com.example.sensors.dummy

import android.os.Environment
import android.util.Log

import java.io.File

object DirectoryContentItem {


    var CONTENTITEMS: MutableList<ContentItem> = ArrayList()

    fun emptyContentItems() {
        CONTENTITEMS.clear()
    }

    fun addContentItem(item: ContentItem) {
        CONTENTITEMS.add(item)
    }

    fun sortList() {
        // String compareTo is case-sensitive, so "B.txt" sorts before "a.txt".
        CONTENTITEMS.sortWith { item1, item2 -> item1.filename.compareTo(item2.filename)}
    }

    fun createContentItem(filename: String): ContentItem {

        return ContentItem(filename)
    }

    fun generateValues() {
        val directoryFile = File(
            Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS),
            "/BackgroundSensorsAppData")
        // Create a directory specific to the app within the Documents directory
       if(!directoryFile.exists())
       {
           directoryFile.mkdirs()
           Log.v("DirectoryContentActivity", "DirectoryActivity created")
       }
        // Clearing first keeps repeated calls from adding the same files twice.
        emptyContentItems()

        directoryFile.listFiles()!!.forEach{
            file ->
        Log.v("DirectoryContentActivity",
            String.format("Canonical path: %s", file.canonicalPath))
            addContentItem(
                createContentItem(
                    file.name
                ))
        }
        sortList()
    }


    /**
     * An item representing a file in the app's data directory.
     */
    data class ContentItem(val filename: String) {
        override fun toString(): String = filename
    }
}
