/*
 * Robolectric tests of the main toolbar menu. The data-files item asks for storage first, then
 * lists the files in the documents folder by name. The log item appears only when the show-log
 * preference is on and lists the supported sensors' names and count. The how-to item shows the
 * how-to text. The open helper clicks an item, checks which activity the resulting intent targets
 * and launches it with that intent.
 */
package com.example.sensors

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.os.Environment
import android.support.v7.preference.PreferenceManager
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainMenuTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Fails at once if the item starts a different activity than expected, before building the
     * screen from the same intent.
     */
    private fun <T : android.app.Activity> MainActivity.open(item: Int, screen: Class<T>): T {
        shadowOf(this).clickMenuItem(item)
        val intent = shadowOf(this).nextStartedActivity
        assertEquals(screen.name, intent.component!!.className)
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    @Test
    fun dataFilesScreenListsTheFilesByName() {
        TestDevice.start(Sensor.TYPE_LIGHT)
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), FILESDIRECTORY)
        dir.mkdirs()
        // Each file gets one "1,2.00" row. Only the names matter to the list.
        listOf("light_b.csv", "Z.csv", "light_a.csv").forEach { File(dir, it).writeText("1,2.00\n") }

        val main = Robolectric.setupActivity(MainActivity::class.java)
        shadowOf(main).clickMenuItem(R.id.directory_settings)
        val request = shadowOf(main).lastRequestedPermission
        // Without storage permission the item only requests it. Robolectric records the request as
        // a started activity carrying the permission-request action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).nextStartedActivity.action)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The grant is delivered by hand. The result handler then opens the file list without a
        // second menu click.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(DirectoryContentActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // With the permission now held, the item opens the list directly.
        val screen = main.open(R.id.directory_settings, DirectoryContentActivity::class.java)
        val list = screen.findViewById<ListView>(R.id.directoryList)!!
        // Names are in plain character order, where uppercase Z comes before lowercase l, so
        // "Z.csv" is listed ahead of "light_a.csv".
        assertEquals(listOf("Z.csv", "light_a.csv", "light_b.csv"), (0 until list.count).map { list.getItemAtPosition(it).toString() })

        val sensor = TestDevice.openSensor("Light").get()
        sensor.findViewById<View>(R.id.directoryButton)!!.performClick()
        assertEquals(DirectoryContentActivity::class.java.name, shadowOf(sensor).nextStartedActivity.component!!.className)
    }

    @Test
    fun logItemShowsOnlyWithShowLogOn() {
        TestDevice.start(Sensor.TYPE_LIGHT, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ACCELEROMETER)
            .forEachIndexed { i, sensor -> shadowOf(sensor).setName("chip $i") }
        var main = Robolectric.setupActivity(MainActivity::class.java)
        // With the preference unset, the log item is hidden.
        assertFalse(main.findViewById<Toolbar>(R.id.toolbar)!!.menu.findItem(R.id.log_settings).isVisible)

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(SHOW_LOG_PREFERENCE, true).commit()
        // A new MainActivity is set up so that its menu is built with the preference already set.
        main = Robolectric.setupActivity(MainActivity::class.java)
        assertTrue(main.findViewById<Toolbar>(R.id.toolbar)!!.menu.findItem(R.id.log_settings).isVisible)
        val log = main.open(R.id.log_settings, LoggingActivity::class.java)
        val names = log.findViewById<TextView>(R.id.listSensors)!!.text.toString().lines().filter { it.isNotEmpty() }
        // Only chips 0 and 1 are listed and counted. The plain accelerometer, chip 2, is left out
        // as in the main list.
        assertEquals(listOf("chip 0", "chip 1"), names.sorted())
        assertEquals("2", log.findViewById<TextView>(R.id.totalListSensors)!!.text.toString())
        // The map text has entries ending in "=Gyroscope", so sensor names appear as the map's
        // values.
        assertTrue(log.findViewById<TextView>(R.id.sensorsItemMap)!!.text.toString().contains("=Gyroscope"))
    }

    @Test
    fun howToItemOpensTheHowToText() {
        TestDevice.start(Sensor.TYPE_LIGHT)
        val main = Robolectric.setupActivity(MainActivity::class.java)
        val screen = main.open(R.id.how_to_use_settings, HowToActivity::class.java)
        // The how-to text is the first child of the first view group under the content frame.
        val scroll = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        assertEquals(screen.getString(R.string.how_to_text), (scroll.getChildAt(0) as TextView).text.toString())
    }
}
