/*
 * Robolectric tests of a single sensor screen. They cover the shown reading and its rolling mean
 * with two decimals, the unit, and pausing. They check that controls fit on a narrow phone and
 * that the temperature unit follows the setting. They also cover logging each reading to a
 * timestamped CSV file, including the storage permission and unmounted storage. Finally, they
 * check that the ad area is hidden when no ad loads or the user is premium. Readings are injected
 * with TestDevice.send, and files are read back from the documents folder.
 */
package com.example.sensors

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.os.Environment
import android.support.v7.preference.PreferenceManager
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.android.billingclient.api.TestStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SensorActivityTest {

    private fun SensorActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /**
     * Returns an empty list when the folder does not exist, because listFiles then returns null.
     */
    private fun dataFiles() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
        FILESDIRECTORY).listFiles()?.toList() ?: listOf()

    private fun grantStorage() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    @Test
    fun showsTheLastReadingItsMeanAndUnitUntilPaused() {
        val (light) = TestDevice.start(Sensor.TYPE_LIGHT)
        val screen = TestDevice.openSensor("Light").get()
        TestDevice.send(light, 10f)
        TestDevice.send(light, 20f)
        assertEquals("Light", screen.title)
        assertEquals("lx", screen.text(R.id.unitView))
        assertEquals("20.00", screen.text(R.id.sensorOneValue))
        // The mean of 10 and 20 is 15.00. Both values are shown with two decimals.
        assertEquals("15.00", screen.text(R.id.meanView))

        val pause = screen.findViewById<ImageButton>(R.id.pauseButton)!!
        pause.performClick()
        TestDevice.send(light, 30f)
        // While paused, the 30 reading is ignored and the button shows the play icon.
        assertEquals("20.00", screen.text(R.id.sensorOneValue))
        assertEquals(R.drawable.ic_outline_play_arrow_24px, shadowOf(pause.drawable).createdFromResId)
        pause.performClick()
        TestDevice.send(light, 30f)
        // After resuming, the next reading is shown and the icon switches back to pause.
        assertEquals("30.00", screen.text(R.id.sensorOneValue))
        assertEquals(R.drawable.ic_outline_pause_24px, shadowOf(pause.drawable).createdFromResId)
    }

    /**
     * Runs on a 360dp by 640dp xhdpi screen with native graphics, so layout gives views real
     * sizes.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun controlsFitWholeOnANarrowPhone() {
        TestDevice.start(Sensor.TYPE_LIGHT)
        val screen = TestDevice.openSensor("Light").get()
        val content = screen.findViewById<View>(android.R.id.content)!!
        for (id in listOf(R.id.logButton, R.id.backgroundButton, R.id.directoryButton, R.id.pauseButton)) {
            val control = screen.findViewById<View>(id)!!
            val shown = control.width
            control.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            // A control laid out narrower than its unconstrained measured width would be cut off.
            // The resource name labels the failure.
            assertTrue(screen.resources.getResourceEntryName(id), shown >= control.measuredWidth)
            val at = IntArray(2).also { control.getLocationInWindow(it) }
            // The right edge of each control must also stay inside the content view.
            assertTrue(screen.resources.getResourceEntryName(id), at[0] + shown <= content.width)
        }
    }

    @Test
    fun threeValueSensorShowsEachAxisAndItsMean() {
        val (accelerometer) = TestDevice.start(Sensor.TYPE_LINEAR_ACCELERATION)
        val screen = TestDevice.openSensor("Accelerometer").get()
        TestDevice.send(accelerometer, 1f, 2f, 3f)
        TestDevice.send(accelerometer, 3f, 4f, 5f)
        assertEquals("m/s2", screen.text(R.id.unitView).trim())
        // Each axis shows its latest value, one per line.
        assertEquals("3.00\n4.00\n5.00", screen.text(R.id.sensorOneValue))
        // Means are computed per axis: (1+3)/2 = 2, (2+4)/2 = 3 and (3+5)/2 = 4.
        assertEquals("2.00\n3.00\n4.00", screen.text(R.id.meanView))
        // Each axis label ends with a space so the value lines up after it.
        assertEquals("x: \ny: \nz: ", screen.text(R.id.vectorView))
    }

    @Test
    fun meanCoversOnlyTheLast50Readings() {
        val (pressure) = TestDevice.start(Sensor.TYPE_PRESSURE)
        // Sixty readings, 1 to 60, are sent. Averaging only the last 50 gives (11 + 60) / 2 =
        // 35.50, whereas all 60 would give 30.50.
        val screen = TestDevice.openSensor("Barometer").get()
        (1..60).forEach { TestDevice.send(pressure, it.toFloat()) }
        // 11 to 60
        assertEquals("35.50", screen.text(R.id.meanView))
    }

    @Test
    fun temperatureFollowsTheUnitSetting() {
        val (thermometer) = TestDevice.start(Sensor.TYPE_AMBIENT_TEMPERATURE)
        var screen = TestDevice.openSensor("Temperature").get()
        TestDevice.send(thermometer, 25f)
        // Celsius is used while no unit preference is set.
        assertEquals("\u00B0C", screen.text(R.id.unitView))
        assertEquals("25.00", screen.text(R.id.sensorOneValue))

        PreferenceManager.getDefaultSharedPreferences(screen).edit().putString(TEMPERATURE_PREFERENCE, "Fahrenheit").commit()
        // The setting is read by a newly opened screen. That screen converts 25 to 77, and since
        // it holds only that reading its mean is also 77.00.
        screen = TestDevice.openSensor("Temperature").get()
        TestDevice.send(thermometer, 25f)
        assertEquals("\u00B0F", screen.text(R.id.unitView))
        assertEquals("77.00", screen.text(R.id.sensorOneValue))
        assertEquals("77.00", screen.text(R.id.meanView))
    }

    @Test
    fun logButtonWritesEachReadingUntilPressedAgain() {
        val (light) = TestDevice.start(Sensor.TYPE_LIGHT)
        grantStorage()
        val screen = TestDevice.openSensor("Light").get()
        // This reading arrives before logging starts, so it is not written.
        TestDevice.send(light, 1f)
        screen.findViewById<View>(R.id.logButton)!!.performClick()
        assertEquals(screen.getString(R.string.writing_to_file), screen.text(R.id.loggingView))
        // 12.345 is written with two decimals as "12.35".
        TestDevice.send(light, 12.345f)
        TestDevice.send(light, 2f)
        screen.findViewById<View>(R.id.logButton)!!.performClick()
        // After the second press stops logging, this reading is not written.
        TestDevice.send(light, 3f)

        assertEquals(screen.getString(R.string.sensor_not_writing), screen.text(R.id.loggingView))
        val file = dataFiles().single()
        // Each log gets its own file, named after the sensor plus the start date and time.
        assertTrue(file.name, file.name.matches(Regex("light_\\d{4}-\\d\\d-\\d\\d_\\d\\d:\\d\\d:\\d\\d\\.csv")))
        val rows = file.readLines()
        assertEquals(listOf("12.35", "2.00"), rows.map { it.substringAfter(',') })
        // The first column must parse as a whole number above the literal, so each row starts with
        // a numeric stamp before the value.
        assertTrue(rows[0].substringBefore(',').toLong() > 1_600_000_000)
    }

    @Test
    fun leavingTheScreenClosesTheLogOfThreeValueRows() {
        val (gyroscope) = TestDevice.start(Sensor.TYPE_GYROSCOPE)
        grantStorage()
        val controller = TestDevice.openSensor("Gyroscope")
        controller.get().findViewById<View>(R.id.logButton)!!.performClick()
        TestDevice.send(gyroscope, 1f, -2f, 3.456f)
        // Pausing and stopping the screen closes the log, so the later reading never reaches the
        // file.
        controller.pause().stop()
        TestDevice.send(gyroscope, 4f, 5f, 6f)

        val file = dataFiles().single()
        assertTrue(file.name.startsWith("gyroscope_"))
        // A three-value row joins the axes with commas, each with two decimals, including the sign
        // of -2.00.
        assertEquals(listOf("1.00,-2.00,3.46"), file.readLines().map { it.substringAfter(',') })
    }

    @Test
    fun logButtonAsksForStorageFirst() {
        val (light) = TestDevice.start(Sensor.TYPE_LIGHT)
        val screen = TestDevice.openSensor("Light").get()
        screen.findViewById<View>(R.id.logButton)!!.performClick()
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())

        // A denial shows a toast and creates no file.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(screen.getString(R.string.storage_permission_required), ShadowToast.getTextOfLatestToast())
        assertTrue(dataFiles().isEmpty())

        grantStorage()
        // A granted result starts logging by itself. The 5 reading is written, and the next press
        // stops the log.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        TestDevice.send(light, 5f)
        screen.findViewById<View>(R.id.logButton)!!.performClick()
        assertEquals(listOf("5.00"), dataFiles().single().readLines().map { it.substringAfter(',') })
    }

    @Test
    fun logButtonStopsButStartsNoLogWhileStorageIsUnmounted() {
        val (light) = TestDevice.start(Sensor.TYPE_LIGHT)
        grantStorage()
        val screen = TestDevice.openSensor("Light").get()
        screen.findViewById<View>(R.id.logButton)!!.performClick()
        TestDevice.send(light, 6f)
        // Storage is unmounted while a log is open. The press that follows must still stop it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED)
        screen.findViewById<View>(R.id.logButton)!!.performClick()
        assertEquals(screen.getString(R.string.sensor_not_writing), screen.text(R.id.loggingView))

        screen.findViewById<View>(R.id.logButton)!!.performClick()
        TestDevice.send(light, 5f)
        // Starting a log is refused with a toast while storage is unmounted, so the 5 reading is
        // lost and the file keeps only the 6.
        assertEquals("Storage not available", ShadowToast.getTextOfLatestToast())
        assertEquals(screen.getString(R.string.sensor_not_writing), screen.text(R.id.loggingView))
        assertEquals(listOf("6.00"), dataFiles().single().readLines().map { it.substringAfter(',') })
    }

    @Test
    fun adAreaHidesWhenNoAdLoadsOrTheUserIsPremium() {
        TestDevice.start(Sensor.TYPE_LIGHT)
        var controller = TestDevice.openSensor("Light")
        val adView = controller.get().mAdView
        // A listener is attached, which reacts to ad loading results.
        assertTrue(adView.adListener != null)
        // The ad area is hidden when no ad loads.
        assertEquals(View.GONE, controller.get().findViewById<View>(R.id.ad_holder)!!.visibility)

        TestStore.own(PREMIUMSKU)
        controller = TestDevice.openSensor("Light")
        assertEquals(View.GONE, controller.get().findViewById<View>(R.id.ad_holder)!!.visibility)
        // For a premium user, mAdView is a lateinit that is never assigned, so reading it throws.
        assertThrows(UninitializedPropertyAccessException::class.java) { controller.get().mAdView }
    }
}
