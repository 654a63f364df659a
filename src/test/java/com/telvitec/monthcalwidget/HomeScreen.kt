/*
 * Fills the calendar provider with one chosen calendar and three events, then places a 4x4 and a
 * 4x3 widget as a launcher would. For each widget it prints the title, weekday header, 6-by-7 date
 * grid and event-list rows, and finally the 4x4 title after a tap on next month. After each
 * broadcast or tap it idles the main looper, so the work that step posted is done before the views
 * are read.
 */
package com.telvitec.monthcalwidget

import android.appwidget.AppWidgetManager
import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.CalendarContract
import android.provider.CalendarContract.Events
import android.view.View
import android.widget.TextView
import com.android.providers.calendar.CalendarStorage
import com.telvitec.monthcalwidget.widget.WidgetProvider4X3
import com.telvitec.monthcalwidget.widget.WidgetProvider4X4
import com.telvitec.monthcalwidget.widget.WidgetService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

/**
 * The start: does a home screen's part, placing both widgets, and prints what they show. It asserts
 * nothing and stays out of the default test run: mvn -q test -Dtest=HomeScreen
 */
@RunWith(RobolectricTestRunner::class)
class HomeScreen {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        // Sample data: one calendar, chosen in the settings, with three events this month.
        Robolectric.setupContentProvider(CalendarStorage::class.java, CalendarContract.AUTHORITY)
        app.contentResolver.insert(CalendarContract.Calendars.CONTENT_URI,
                ContentValues().apply { put("_id", 1); put("calendar_displayName", "Home") })
        // Keeps the current month and time of day. Days 3, 14 and 25 exist in every month, so
        // setting them never rolls into the next month.
        val start = Calendar.getInstance()
        mapOf(3 to "Dentist", 14 to "Football", 25 to "Birthday").forEach { (day, title) ->
            start.set(Calendar.DAY_OF_MONTH, day)
            app.contentResolver.insert(Events.CONTENT_URI, ContentValues().apply {
                put(Events.CALENDAR_ID, 1); put(Events.TITLE, title)
                put(Events.DTSTART, start.timeInMillis); put(Events.DTEND, start.timeInMillis + 3600000)
            })
        }
        // Stored as text, as PreferencesHelper.getCalendarIds reads it. "1" is the _id of the
        // calendar inserted above, so all three events pass the list's calendar filter.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putStringSet("calendars_preference", setOf("1")).commit()

        // Sent only to the 4x4 provider class, as a launcher does when the first widget of that
        // kind is placed.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(app, WidgetProvider4X4::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val big = widgets.createWidget(WidgetProvider4X4::class.java, R.layout.main_4x4)
        show("4x4", big, widgets.getViewFor(big))
        val small = widgets.createWidget(WidgetProvider4X3::class.java, R.layout.main_4x3)
        show("4x3", small, widgets.getViewFor(small))

        widgets.getViewFor(big).findViewById<View>(R.id.nextmonth).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        println("4x4 after a tap on next month: " + widgets.getViewFor(big).findViewById<TextView>(R.id.monthyear).text)
    }

    private fun show(size: String, widget: Int, view: View) {
        // Cell ids such as day3 or date25 are built from numbers, so they are looked up by name.
        fun text(id: String) = view.findViewById<TextView>(app.resources.getIdentifier(id, "id", app.packageName)).text
        println("$size: ${text("monthyear")}")
        // Each text is right-aligned in four characters so that the columns line up.
        println((1..7).joinToString("") { "%4s".format(text("day$it")) })
        (0..5).forEach { row -> println((0..6).joinToString("") { "%4s".format(text("date$row$it")) }) }
        // The list's rows, asked of WidgetService's factory as the list asks for them.
        val factory = Robolectric.setupService(WidgetService::class.java)
                .onGetViewFactory(Intent(app, WidgetService::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget))
        factory.onCreate()
        // This call fills the factory's rows; without it, count stays 0 and nothing is printed.
        factory.onDataSetChanged()
        (0 until factory.count).forEach { println("  " + (factory.getViewAt(it).apply(app, null) as TextView).text) }
    }
}
