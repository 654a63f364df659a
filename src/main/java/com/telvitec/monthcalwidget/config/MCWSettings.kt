/*
 * Settings screen for the widget. The activity hosts SettingsFragment, whose preferences come from
 * an XML resource plus a calendar list read from the device, and shows a banner ad. The Done
 * button ends the flow. When the activity was opened as the widget's configure step, it first
 * returns the widget id as RESULT_OK. In every case it broadcasts UPD_AFTER_SETTINGS so widgets
 * redraw with the new preferences, then it finishes.
 */
package com.telvitec.monthcalwidget.config

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.preference.MultiSelectListPreference
import android.preference.PreferenceFragment
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.telvitec.monthcalwidget.App
import com.telvitec.monthcalwidget.R
import com.telvitec.monthcalwidget.widget.WidgetProvider
import me.everything.providers.android.calendar.CalendarProvider
import org.jetbrains.anko.onClick

class MCWSettings : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pref_layout)

        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, SettingsFragment()).commit()

        findViewById<AdView>(R.id.adView).loadAd(AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("3D9C53B0625C6B27C1EA72B0B40F0CB9")
                .build())

        findViewById<Button>(R.id.button_done).onClick {
            // The app widget host only adds a widget whose configure activity returns RESULT_OK
            // with that id; when the screen is opened from the widget's config button, no result
            // is set.
            if (CONFIGURE_ACTION == intent.action) {
                val extras = intent.extras
                if (extras != null) {
                    val appWidgetId = extras.getInt(
                            AppWidgetManager.EXTRA_APPWIDGET_ID,
                            AppWidgetManager.INVALID_APPWIDGET_ID)
                    val result = Intent()
                    result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    setResult(RESULT_OK, result)
                }
            }
            sendBroadcast(Intent(WidgetProvider.UPD_AFTER_SETTINGS))
            finish()
        }
    }

    class SettingsFragment : PreferenceFragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.mcw_settings)

            val calendars = findPreference("calendars_preference") as MultiSelectListPreference
            configureCalendarsList(calendars)
        }

        fun configureCalendarsList(calendarList: MultiSelectListPreference) {
            val calendarProvider = CalendarProvider(App.instance)
            val calendars = calendarProvider.calendars
            // A null calendar query leaves the list empty instead of failing.
            val calendarsFiltered = calendars?.list?: listOf()

            calendarList.entries = calendarsFiltered.map { it.displayName }.toTypedArray()
            // Values are calendar ids as strings, since the preference stores a set of strings.
            calendarList.entryValues = calendarsFiltered.map { it.id.toString() }.toTypedArray()
        }
    }

    companion object {
        private val CONFIGURE_ACTION = AppWidgetManager.ACTION_APPWIDGET_CONFIGURE
    }
}
