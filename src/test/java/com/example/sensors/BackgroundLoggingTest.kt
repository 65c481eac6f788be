/*
 * Robolectric tests of background logging. The background button schedules a repeating alarm that
 * starts a per-sensor service. Each service start writes one CSV row to a "_background" file in
 * the documents folder. A user without premium is asked before a second background sensor, and the
 * dialog's answers decide whether the new sensor replaces the old one. Alarms are never fired; the
 * tests read the shadow AlarmManager and build services from the alarms' saved intents.
 */
package com.example.sensors

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.os.Environment
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.preference.PreferenceManager
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.example.sensors.services.AccelerometerService
import com.example.sensors.services.BarometerService
import com.example.sensors.services.GravityService
import com.example.sensors.services.GyroscopeService
import com.example.sensors.services.HygrometerService
import com.example.sensors.services.LightService
import com.example.sensors.services.MagnetometerService
import com.example.sensors.services.ProximityService
import com.example.sensors.services.RotationVectorService
import com.example.sensors.services.TemperatureService
import com.android.billingclient.api.TestStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackgroundLoggingTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The folder the services write to. It is a getter, so the path is resolved each time it is
     * read.
     */
    private val dataDir get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), FILESDIRECTORY)
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    private fun SensorActivity.pressBackground() = findViewById<View>(R.id.backgroundButton)!!.performClick()

    private fun SensorActivity.backgroundText() = findViewById<TextView>(R.id.backgroundLoggingView)!!.text.toString()

    /**
     * Lists the simple class names of services whose alarms are still live. Cancelled
     * PendingIntents are dropped, and sorting makes the comparison independent of scheduling
     * order.
     */
    private fun runningServices() = alarms.scheduledAlarms.filter { !shadowOf(it.operation).isCanceled }
        .map { shadowOf(it.operation).savedIntent.component!!.className.substringAfterLast('.') }.sorted()

    private fun AlertDialog.press(button: Int) {
        getButton(button).performClick()
        // Idling the main looper runs the work the click posts before the test inspects alarms or
        // screens.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Only a dialog still on screen counts, so a dialog dismissed earlier in the test reads as
     * none.
     */
    private fun liteDialog(): AlertDialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } as AlertDialog?

    @Test
    fun backgroundButtonSchedulesTheSensorServiceAndCancelsIt() {
        // The destructuring relies on TestDevice.start returning the sensors in the order of the
        // types passed.
        val (light) = TestDevice.start(Sensor.TYPE_LIGHT)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val screen = TestDevice.openSensor("Light").get()
        screen.pressBackground()

        val alarm = alarms.scheduledAlarms.single()
        // The alarm repeats every 60000 ms, one minute, and its PendingIntent starts a service
        // rather than an activity.
        assertEquals(60000, alarm.interval)
        assertTrue(shadowOf(alarm.operation).isService)
        assertEquals(listOf("LightService"), runningServices())
        // The service is built from the alarm's saved intent and started the way the system would
        // start it.
        Robolectric.buildService(LightService::class.java, shadowOf(alarm.operation).savedIntent).create().startCommand(0, 1)
        TestDevice.send(light, 7f)
        // The single reading of 7 produces exactly one row in lightmeter_background.csv.
        assertEquals(1, File(dataDir, "lightmeter_background.csv").readLines().size)
        assertEquals(screen.getString(R.string.running_in_background), screen.backgroundText())
        // A newly opened Light screen shows the same state, so the status does not live only in
        // the first screen instance.
        assertEquals(screen.getString(R.string.running_in_background), TestDevice.openSensor("Light").get().backgroundText())

        screen.pressBackground()
        // The second press cancels the alarm, so runningServices no longer reports the service.
        assertEquals(listOf<String>(), runningServices())
        assertEquals(screen.getString(R.string.sensor_not_running), screen.backgroundText())
        assertEquals(screen.getString(R.string.sensor_not_running), TestDevice.openSensor("Light").get().backgroundText())
    }

    @Test
    fun eachServiceAppendsOneRowPerStartToItsFile() {
        val services = listOf(
            Triple(LightService::class.java, Sensor.TYPE_LIGHT, "lightmeter"),
            Triple(BarometerService::class.java, Sensor.TYPE_PRESSURE, "barometer"),
            Triple(ProximityService::class.java, Sensor.TYPE_PROXIMITY, "proximity_meter"),
            Triple(HygrometerService::class.java, Sensor.TYPE_RELATIVE_HUMIDITY, "hygrometer"),
            Triple(TemperatureService::class.java, Sensor.TYPE_AMBIENT_TEMPERATURE, "temperature"),
            Triple(AccelerometerService::class.java, Sensor.TYPE_LINEAR_ACCELERATION, "linear_accelerometer"),
            Triple(GravityService::class.java, Sensor.TYPE_GRAVITY, "g-forcemeter"),
            Triple(GyroscopeService::class.java, Sensor.TYPE_GYROSCOPE, "gyroscope"),
            Triple(MagnetometerService::class.java, Sensor.TYPE_MAGNETIC_FIELD, "magnetometer"),
            Triple(RotationVectorService::class.java, Sensor.TYPE_ROTATION_VECTOR, "rotation_vector"))
        // Sensors are matched to the table by index, so the table order must match the order of
        // the types passed.
        val sensors = TestDevice.start(*services.map { it.second }.toIntArray())
        // With Fahrenheit set, a temperature reading of 25 is written as 25 * 9 / 5 + 32 = 77.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(TEMPERATURE_PREFERENCE, "Fahrenheit").commit()

        for ((index, service) in services.withIndex()) {
            val sensor = sensors[index]
            repeat(2) {
                // The second start is the system's restart of the sticky service, which hands in no intent.
                val started = Robolectric.buildService(service.first).create().get()
                started.onStartCommand(if (it == 0) Intent(app, service.first) else null, 0, 1)
                TestDevice.send(sensor, 25f, 2f, 3.456f)
                TestDevice.send(sensor, 30f, 2f, 3f)
                // The service stops itself after the first reading, so the 30 sent next is never
                // written. Each start therefore adds exactly one row.
                assertTrue(shadowOf(started).isStoppedBySelf)
            }
            // The first five services log one value and the rest log three, each with two
            // decimals. For example, 3.456 becomes 3.46, giving "25.00,2.00,3.46".
            val expected = when {
                service.second == Sensor.TYPE_AMBIENT_TEMPERATURE -> "77.00"
                index < 5 -> "25.00"
                else -> "25.00,2.00,3.46"
            }
            val rows = File(dataDir, service.third + "_background.csv").readLines()
            // The first column is dropped so only the values are compared. The file prefix labels
            // a failing assertion, and two starts must give two identical rows.
            assertEquals(service.third, listOf(expected, expected), rows.map { it.substringAfter(',') })
        }
    }

    @Test
    fun liteUserIsAskedBeforeASecondBackgroundSensor() {
        TestDevice.start(Sensor.TYPE_LIGHT, Sensor.TYPE_GYROSCOPE)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        TestDevice.openSensor("Light").get().pressBackground()
        // A non-premium user's first background sensor needs no confirmation.
        assertNull(liteDialog())
        val gyroscope = TestDevice.openSensor("Gyroscope").get()

        gyroscope.pressBackground()
        // The negative answer keeps the running light service and schedules nothing for the
        // gyroscope.
        liteDialog()!!.press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf("LightService"), runningServices())

        gyroscope.pressBackground()
        liteDialog()!!.press(DialogInterface.BUTTON_POSITIVE)
        // The positive answer cancels the light alarm and schedules the gyroscope, so a lite user
        // keeps one background sensor.
        assertEquals(listOf("GyroscopeService"), runningServices())
        assertEquals(gyroscope.getString(R.string.running_in_background), gyroscope.backgroundText())

        val light = TestDevice.openSensor("Light").get()
        light.pressBackground()
        liteDialog()!!.press(DialogInterface.BUTTON_NEUTRAL)
        // The neutral answer opens the purchase screen and leaves the scheduled services
        // unchanged.
        assertEquals(BuyPremiumActivity::class.java.name, shadowOf(light).nextStartedActivity.component!!.className)
        assertEquals(listOf("GyroscopeService"), runningServices())
    }

    @Test
    fun liteUserIsAskedWhenStorageIsGrantedOnTheWay() {
        TestDevice.start(Sensor.TYPE_PRESSURE, Sensor.TYPE_RELATIVE_HUMIDITY)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        TestDevice.openSensor("Barometer").get().pressBackground()
        // Denying storage after the first start makes the next press request the permission first.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val humidity = TestDevice.openSensor("Humidity").get()
        humidity.pressBackground()
        val request = shadowOf(humidity).lastRequestedPermission
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Robolectric does not deliver permission results, so the grant is handed to the activity
        // by hand. The lite dialog must still appear after it.
        humidity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        liteDialog()!!.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("HygrometerService"), runningServices())
    }

    @Test
    fun dontShowAgainSkipsTheDialogButKeepsOneBackgroundSensor() {
        TestDevice.start(Sensor.TYPE_LIGHT, Sensor.TYPE_GYROSCOPE)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        TestDevice.openSensor("Light").get().pressBackground()
        val gyroscope = TestDevice.openSensor("Gyroscope").get()
        gyroscope.pressBackground()
        val dialog = liteDialog()!!
        // Ticking the checkbox before answering stores the choice for later presses.
        dialog.findViewById<CheckBox>(R.id.premiumDialogCheckBox)!!.performClick()
        dialog.press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf("LightService"), runningServices())

        gyroscope.pressBackground()
        // With the choice stored, no dialog appears, yet the new sensor still replaces the old
        // one.
        assertNull(liteDialog())
        assertEquals(listOf("GyroscopeService"), runningServices())
    }

    @Test
    fun premiumUserRunsSeveralBackgroundSensors() {
        TestDevice.start(Sensor.TYPE_LIGHT, Sensor.TYPE_GYROSCOPE)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        TestDevice.openSensor("Light").get()
        // With nothing owned in the test store, opening a screen leaves the status below PREMIUM.
        assertFalse(isPremiumStatus == IsPremium.PREMIUM)

        TestStore.own(PREMIUMSKU)
        TestDevice.openSensor("Light").get().pressBackground()
        // Owning the premium SKU before the next screen opens is enough for the status to read
        // PREMIUM by the time the button has been pressed.
        assertEquals(IsPremium.PREMIUM, isPremiumStatus)
        TestDevice.openSensor("Gyroscope").get().pressBackground()
        assertNull(liteDialog())
        // A premium user gets no dialog, and both alarms stay live, listed in sorted order.
        assertEquals(listOf("GyroscopeService", "LightService"), runningServices())
    }
}
