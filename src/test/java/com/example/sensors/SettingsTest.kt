/*
 * Robolectric tests that reach the settings screen the way a user does, through MainActivity's
 * settings menu item, and check what it shows. Each test first calls TestDevice.start, which
 * clears the app's global sensor list, premium status, store purchases and service flag and gives
 * the device one light sensor. One test checks the temperature unit list, the version summary and
 * the log switch; the other follows the credits entry to its screen and checks each credit line.
 */
package com.example.sensors

import android.hardware.Sensor
import android.support.v7.preference.ListPreference
import android.text.style.URLSpan
import android.text.method.LinkMovementMethod
import android.text.Spanned
import android.view.ViewGroup
import android.widget.TextView
import com.example.sensors.fragments.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * Clicks the menu item on a started MainActivity, then builds PreferencesActivity from the
     * intent that click started. The fragment is looked up in android.R.id.content, so the cast
     * fails if the screen shows it anywhere else.
     */
    private fun openSettings(): SettingsFragment {
        val main = Robolectric.setupActivity(MainActivity::class.java)
        shadowOf(main).clickMenuItem(R.id.action_settings)
        val screen = Robolectric.buildActivity(PreferencesActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        return screen.supportFragmentManager.findFragmentById(android.R.id.content) as SettingsFragment
    }

    @Test
    fun settingsShowTheUnitVersionAndLogSwitch() {
        TestDevice.start(Sensor.TYPE_LIGHT)
        val settings = openSettings()
        val temperature = settings.findPreference(TEMPERATURE_PREFERENCE) as ListPreference
        assertEquals("Celsius", temperature.value)
        assertEquals("Celsius", temperature.summary)
        assertEquals("Version 1.0 (Lite)", settings.findPreference("app_setting_version").summary)
        assertTrue(settings.findPreference(SHOW_LOG_PREFERENCE) != null)

        // callChangeListener is true when the listener accepts the value, and the summary then
        // follows it. For "Kelvin" only the cleared summary is asserted, not the listener's
        // answer.
        assertTrue(temperature.callChangeListener("Fahrenheit"))
        assertEquals("Fahrenheit", temperature.summary)
        temperature.callChangeListener("Kelvin")
        assertNull(temperature.summary)
    }

    @Test
    fun creditsEntryOpensEveryCreditLineWithLiveLinks() {
        TestDevice.start(Sensor.TYPE_LIGHT)
        val settings = openSettings()
        settings.findPreference("credits").performClick()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Credits::class.java.name, intent.component!!.className)

        val credits = Robolectric.buildActivity(Credits::class.java, intent).setup().get()
        // Goes down two first children from the content frame to the group holding one TextView
        // per credit line, of which 15 are expected.
        val lines = (credits.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        assertEquals(15, lines.childCount)
        for (i in 0 until lines.childCount) {
            val line = lines.getChildAt(i) as TextView
            assertTrue(line.text.isNotBlank())
            assertTrue(line.movementMethod is LinkMovementMethod)
            // A URLSpan alone does not answer taps: the LinkMovementMethod checked above makes the
            // links work.
            assertTrue((line.text as Spanned).getSpans(0, line.text.length, URLSpan::class.java).isNotEmpty())
        }
    }
}
