/*
 * Fills the credits screen: each credit string resource is parsed as HTML into its TextView, and
 * that view then gets LinkMovementMethod so links inside it can be tapped. All of this happens
 * once in onCreate for a fixed set of view IDs. The activity keeps no state of its own; the parsed
 * text and movement method live in the views.
 */
package com.example.sensors

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.TextView

class Credits : AppCompatActivity() {

    /**
     * Every credit follows the same two steps, so adding one means a new string, a new TextView ID
     * in activity_credits and another such pair here. If an ID is missing from the layout,
     * findViewById returns null and the next property set throws a NullPointerException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_credits)
        // Shows the Up arrow; ?. skips this when the theme provides no action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = "Credits"
        var t = findViewById<TextView>(R.id.creditsArchive)
        // The two-argument Html.fromHtml exists from API level 24; FROM_HTML_MODE_LEGACY separates
        // block elements with blank lines, as the older one-argument form did.
        t.text = Html.fromHtml(getString(R.string.archive_icon_credits), Html.FROM_HTML_MODE_LEGACY)
        t = findViewById<TextView>(R.id.creditsArchive)
        // Without a movement method the link spans from the HTML are drawn, but taps on them do
        // nothing. getInstance returns one shared object that every view here reuses.
        t.movementMethod = LinkMovementMethod.getInstance()
        t = findViewById<TextView>(R.id.credits_export)
        t.text = Html.fromHtml(getString(R.string.export_icon_credits), Html.FROM_HTML_MODE_LEGACY)
        t = findViewById<TextView>(R.id.credits_export)
        t.movementMethod = LinkMovementMethod.getInstance()
        t = findViewById<TextView>(R.id.credits_magnetometer)
        t.text = Html.fromHtml(getString(R.string.magnetometer_icon_credits), Html.FROM_HTML_MODE_LEGACY)
        t = findViewById<TextView>(R.id.credits_magnetometer)
        t.movementMethod = LinkMovementMethod.getInstance()
        t = findViewById<TextView>(R.id.credits_gyroscope)
        t.text = Html.fromHtml(getString(R.string.gyroscope_icon_credits), Html.FROM_HTML_MODE_LEGACY)
        t = findViewById<TextView>(R.id.credits_gyroscope)
        t.movementMethod = LinkMovementMethod.getInstance()
        t = findViewById<TextView>(R.id.credits_proximity)
        t.text = Html.fromHtml(getString(R.string.proximity_icon_credits), Html.FROM_HTML_MODE_LEGACY)
        t = findViewById<TextView>(R.id.credits_proximity)
        t.movementMethod = LinkMovementMethod.getInstance()
        t = findViewById<TextView>(R.id.credits_lightmeter)
        t.text = Html.fromHtml(getString(R.string.lightmeter_icon_credits), Html.FROM_HTML_MODE_LEGACY)
        t = findViewById<TextView>(R.id.credits_lightmeter)
        t.movementMethod = LinkMovementMethod.getInstance()
        t = findViewById<TextView>(R.id.credits_barometer)
        t.text = Html.fromHtml(getString(R.string.barometer_icon_credits), Html.FROM_HTML_MODE_LEGACY)
        t = findViewById<TextView>(R.id.credits_barometer)
        t.movementMethod = LinkMovementMethod.getInstance()
        t = findViewById<TextView>(R.id.credits_gravity)
        t.text = Html.fromHtml(getString(R.string.gravity_icon_credits), Html.FROM_HTML_MODE_LEGACY)
        t = findViewById<TextView>(R.id.credits_gravity)
        t.movementMethod = LinkMovementMethod.getInstance()
        t = findViewById<TextView>(R.id.credits_acceleration)
        t.text = Html.fromHtml(getString(R.string.acceleration_icon_credits), Html.FROM_HTML_MODE_LEGACY)
        t = findViewById<TextView>(R.id.credits_acceleration)
        t.movementMethod = LinkMovementMethod.getInstance()
        t = findViewById<TextView>(R.id.credits_rotation)
        t.text = Html.fromHtml(getString(R.string.rotation_icon_credits), Html.FROM_HTML_MODE_LEGACY)
        t = findViewById<TextView>(R.id.credits_rotation)
        t.movementMethod = LinkMovementMethod.getInstance()
        t = findViewById<TextView>(R.id.credits_humidity)
        t.text = Html.fromHtml(getString(R.string.humidity_icon_credits), Html.FROM_HTML_MODE_LEGACY)
        t = findViewById<TextView>(R.id.credits_humidity)
        t.movementMethod = LinkMovementMethod.getInstance()
        t = findViewById<TextView>(R.id.credits_thermometer)
        t.text = Html.fromHtml(getString(R.string.thermometer_icon_credits), Html.FROM_HTML_MODE_LEGACY)
        t = findViewById<TextView>(R.id.credits_thermometer)
        t.movementMethod = LinkMovementMethod.getInstance()
        t = findViewById<TextView>(R.id.credits_default_sensor)
        t.text = Html.fromHtml(getString(R.string.default_sensor_icon_credits), Html.FROM_HTML_MODE_LEGACY)
        t = findViewById<TextView>(R.id.credits_default_sensor)
        t.movementMethod = LinkMovementMethod.getInstance()
        // The last two entries follow the same steps, each with its own string resource.
        t = findViewById<TextView>(R.id.credits_thiago)
        t.text = Html.fromHtml(getString(R.string.thiago), Html.FROM_HTML_MODE_LEGACY)
        t = findViewById<TextView>(R.id.credits_thiago)
        t.movementMethod = LinkMovementMethod.getInstance()
        t = findViewById<TextView>(R.id.credits_nancy)
        t.text = Html.fromHtml(getString(R.string.nancy), Html.FROM_HTML_MODE_LEGACY)
        t = findViewById<TextView>(R.id.credits_nancy)
        t.movementMethod = LinkMovementMethod.getInstance()

    }

}
