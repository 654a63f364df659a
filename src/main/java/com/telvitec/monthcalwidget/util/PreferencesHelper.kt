package com.telvitec.monthcalwidget.util

import android.content.Context
import android.preference.PreferenceManager
import java.util.Calendar

/**
 * Reads the settings that MCWSettings writes, with the keys and defaults of xml/mcw_settings, at
 * each call, since the settings change while the helper lives on.
 */
class PreferencesHelper(val context: Context) {
    /**
     * A getter rather than a stored value, so the preferences object is fetched again on every
     * read.
     */
    private val preferences
        get() = PreferenceManager.getDefaultSharedPreferences(context)

    /** Calendar.SUNDAY or Calendar.MONDAY. */
    fun firstDayOfWeek(): Int =
            preferences.getString("first_day_of_week_preference", null)?.toInt() ?: Calendar.MONDAY

    /**
     * This, eventMarks and onDateClick default to true, so an unset key turns the feature on.
     */
    fun highlightWeekend() = preferences.getBoolean("highlight_weekend_preference", true)

    fun eventMarks() = preferences.getBoolean("event_marks_preference", true)

    fun onDateClick() = preferences.getBoolean("date_click_preference", true)

    /** The chosen calendars, stored as text by the settings screen. */
    fun getCalendarIds(): Set<Long> =
            preferences.getStringSet("calendars_preference", null)?.map { it.toLong() }?.toSet() ?: setOf()
}
