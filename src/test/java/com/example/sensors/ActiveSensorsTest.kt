/*
 * Robolectric test of the screen that lists background sensors and switches the foreground
 * service. It checks that each sensor row shows whether its background logging runs. It also
 * checks that the switch starts DefaultService with a foreground notification, shows as on when
 * reopened, and stops the service with a "stop" intent. Service starts are driven by hand: the
 * intents the app requested are read from the application shadow and passed to DefaultService
 * instances built directly.
 */
package com.example.sensors

import android.Manifest
import android.app.Service
import android.hardware.Sensor
import android.view.View
import android.widget.Switch
import android.widget.TextView
import android.support.v7.widget.RecyclerView
import com.example.sensors.services.DefaultService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActiveSensorsTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Going through the menu means the intent under test is the one MainActivity builds.
     * ActiveSensors is then launched with that intent.
     */
    private fun openFromMenu(): ActiveSensors {
        val main = Robolectric.setupActivity(MainActivity::class.java)
        shadowOf(main).clickMenuItem(R.id.background_settings)
        return Robolectric.buildActivity(ActiveSensors::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /**
     * Takes the next requested service start, consuming it, and runs it as start id 1.
     */
    private fun startNextService(): DefaultService {
        val intent = shadowOf(app).nextStartedService
        return Robolectric.buildService(DefaultService::class.java, intent).create().startCommand(0, 1).get()
    }

    @Test
    fun listsEachSensorsStateAndSwitchesTheForegroundService() {
        TestDevice.start(Sensor.TYPE_LIGHT, Sensor.TYPE_GYROSCOPE)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        TestDevice.openSensor("Light").get().findViewById<View>(R.id.backgroundButton)!!.performClick()

        var screen = openFromMenu()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerViewSensors)!!
        // A fixed measure and layout are needed. Without them the RecyclerView creates no child
        // rows and the name-to-status map would be empty.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }.associate {
            it.findViewById<TextView>(R.id.sensor_name_item)!!.text.toString() to it.findViewById<TextView>(R.id.active_sensor_status_item)!!.text.toString()
        }
        assertEquals(mapOf("Light" to "Active...", "Gyroscope" to "Not running ..."), rows)

        screen.findViewById<Switch>(R.id.switch1)!!.performClick()
        val service = startNextService()
        assertEquals("Active Background Service", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
        assertTrue(DefaultService.isServiceStarted)

        screen = openFromMenu()
        val switch = screen.findViewById<Switch>(R.id.switch1)!!
        assertTrue(switch.isChecked)
        // Opening the screen while the service runs must show the switch on without requesting
        // another start.
        assertEquals(null, shadowOf(app).nextStartedService)
        switch.performClick()
        // peek leaves the intent queued. It is then taken and delivered to the running service as
        // start id 2.
        assertEquals("stop", shadowOf(app).peekNextStartedService().action)
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)

        // The system's restart of the sticky service after its process is killed hands in no intent.
        val restarted = Robolectric.buildService(DefaultService::class.java).create().get()
        assertEquals(Service.START_STICKY, restarted.onStartCommand(null, 0, 1))
    }
}
