/*
 * Builds the settings screen from the preferences XML and keeps two summaries current. The version
 * row is rebuilt on creation and on each resume from the app version and the premium status. The
 * temperature list gets a change listener that is also run once at setup with the stored value.
 */
package com.example.sensors.fragments

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.preference.ListPreference
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceFragmentCompat
import com.example.sensors.IsPremium
import com.example.sensors.R
import com.example.sensors.TEMPERATURE_PREFERENCE
import com.example.sensors.isPremiumStatus

class SettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)

        checkIfPremium()

        val prefTemp = findPreference(TEMPERATURE_PREFERENCE)
        if (prefTemp is ListPreference){
            prefTemp.summary = prefTemp.value
        }

        bindPreferenceSummaryToValue(findPreference(TEMPERATURE_PREFERENCE))
    }

    private fun checkIfPremium(){
        // Any status other than PREMIUM shows as Lite, so an app version of 2.1 gives "Version 2.1
        // (Lite)".
        val isPremium = if (isPremiumStatus==IsPremium.PREMIUM) "Premium" else "Lite"
        val versionText = String.format("Version %s (%s)", getString(R.string.app_version), isPremium)

        val pref_version = findPreference("app_setting_version")
        pref_version.setSummary(versionText)
    }

    override fun onResume() {
        super.onResume()
        // Rerun so the version row shows a premium status that changed while the fragment was
        // paused.
        checkIfPremium()
    }

    private fun isXLargeTablet(context: Context): Boolean {
        return context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_XLARGE
    }

    /**
     * For a list, shows the label of the entry matching the value rather than the value itself. A
     * value that matches no entry leaves the summary empty. Returning true lets the new value be
     * saved.
     */
    private val sBindPreferenceSummaryToValueListener =
        Preference.OnPreferenceChangeListener { preference, value ->
            val stringValue = value.toString()

            if (preference is ListPreference) {
                val index = preference.findIndexOfValue(stringValue)
                preference.setSummary(
                    if (index >= 0)
                        preference.entries[index]
                    else
                        null
                )
            } else {
                preference.summary = stringValue
            }
            return@OnPreferenceChangeListener true
        }

    private fun bindPreferenceSummaryToValue(preference: Preference) {
        preference.onPreferenceChangeListener = sBindPreferenceSummaryToValueListener

        // Calls the listener directly with the saved string, or an empty string if none is stored,
        // so the summary is set before any change.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
            PreferenceManager.getDefaultSharedPreferences(preference.context).getString(preference.key, ""))
    }
}
