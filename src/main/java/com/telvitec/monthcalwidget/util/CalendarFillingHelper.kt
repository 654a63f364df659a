/*
 * Renders one month of the widget into RemoteViews, for the month and week start held by the given
 * MonthDisplayHelper. fillCalendar sets the title, the settings click and the weekday header, then
 * blanks all 42 cells and refills them. Refilling loads the month's event dates once, then styles
 * each cell in layers (event, click, weekend, today, inactive), where later layers override
 * earlier ones. The shared field cal is set to each cell's date before the event and click steps
 * read it.
 */
package com.telvitec.monthcalwidget.util

import android.app.PendingIntent
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.provider.CalendarContract
import android.util.MonthDisplayHelper
import android.widget.RemoteViews
import com.telvitec.monthcalwidget.App
import com.telvitec.monthcalwidget.R
import com.telvitec.monthcalwidget.config.MCWSettings
import com.telvitec.monthcalwidget.widget.WidgetProvider
import me.everything.providers.android.calendar.CalendarProvider
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar

class CalendarFillingHelper(val mdh: MonthDisplayHelper) {
    val ph = PreferencesHelper(App.instance)
    val cal: Calendar = Calendar.getInstance()

    fun fillCalendar(cont: Context, rv: RemoteViews) {
        rv.setTextViewText(R.id.monthyear, getMonthYear())

        val config = Intent(cont, MCWSettings::class.java)
        rv.setOnClickPendingIntent(R.id.config,
                PendingIntent.getActivity(cont, 0, config, 0))

        setWeekDays(cont, rv)

        clearDatesGrid(cont, rv)

        refillDatesGrid(cont, rv)
    }

    fun getMonthYear(): String {
        // LLLL is the standalone month name; capitalize covers locales that write it in lower
        // case, giving e.g. "March 2024".
        val sdfDate = SimpleDateFormat("LLLL yyyy")
        val cal = Calendar.getInstance()
        cal.set(mdh.year, mdh.month, 1)
        val strDate = sdfDate.format(cal.time)
        return strDate.capitalize()
    }

    /**
     * Maps header column 1..7 to the Calendar weekday index used by shortWeekdays; with a Monday
     * start, column 1 reads index 2 (Monday) and column 7 wraps to index 1 (Sunday).
     */
    fun getWeekDayShortName(index: Int): String = when {
        mdh.weekStartDay == Calendar.SUNDAY -> DateFormatSymbols().shortWeekdays[index]
        else -> when (index) {
            7 -> DateFormatSymbols().shortWeekdays[1]
            else -> DateFormatSymbols().shortWeekdays[index+1]
        }
    }

    fun setWeekDays(cont: Context, rv: RemoteViews) {
        IntRange(1, 7).forEach { i ->
            val identifier = cont.resources.getIdentifier("day$i", "id", cont.packageName)
            rv.setTextViewText(identifier, getWeekDayShortName(i))
        }
    }

    fun clearDatesGrid(cont: Context, rv: RemoteViews) {
        IntRange(0, 6).forEach { i ->
            IntRange(0, 5).forEach { j ->
                val identifier = cont.resources.getIdentifier("date$j$i", "id", cont.packageName)
                rv.setTextViewText(identifier, "")
                rv.setInt(identifier, "setBackgroundResource", R.drawable.day)
                // Every cell first gets a click intent with an empty broadcast, so a cell that
                // refilling gives no day click does not open the calendar.
                rv.setOnClickPendingIntent(identifier, PendingIntent.getBroadcast(cont, 0, Intent(), 0))
            }
        }
    }

    fun refillDatesGrid(cont: Context, rv: RemoteViews) {
        val eventDays = getEventDays(cont)
        IntRange(0, 6).forEach { i ->
            IntRange(0, 5).forEach { j ->
                val dateNumber = mdh.getDayAt(j, i)
                val identifier = cont.resources.getIdentifier("date$j$i", "id", cont.packageName)

                rv.setTextViewText(identifier, dateNumber.toString())
                rv.setInt(identifier, "setBackgroundResource", R.drawable.day)
                rv.setTextColor(identifier, cont.resources.getColor(R.color.darkGray))

                // Must run before the event and click steps, which read cal for this cell's date.
                cal.set(mdh.year, mdh.month, dateNumber)

                if (mdh.isWithinCurrentMonth(j, i)) {
                    setEventDayBackground(eventDays, rv, identifier)
                    setClickOnDay(rv, identifier)
                }
                // These steps run after the event background, so a today or inactive style
                // replaces an event mark, and inactive gray replaces weekend red.
                setWeekendBackground(rv, identifier, i)

                setTodayBackground(rv, identifier, j, i)

                setInactiveDayBackground(rv, identifier, j, i)
            }
        }
    }

    fun setInactiveDayBackground(rv: RemoteViews, identifier: Int, j: Int, i: Int) {
        if (!mdh.isWithinCurrentMonth(j, i)) {
            rv.setInt(identifier, "setBackgroundResource", R.drawable.inactive_day)
            rv.setTextColor(identifier, App.instance.resources.getColor(R.color.gray))
        }
    }

    fun setTodayBackground(rv: RemoteViews, identifier: Int, j: Int, i: Int) {
        // The cell must also lie in the displayed month, because a leading or trailing cell can
        // carry the same day number as today.
        if (mdh.year == WidgetProvider.yearNow &&
                mdh.month == WidgetProvider.monthNow &&
                mdh.getDayAt(j, i) == WidgetProvider.today &&
                mdh.isWithinCurrentMonth(j, i)) {
            rv.setInt(identifier, "setBackgroundResource", R.drawable.today)
            rv.setTextColor(identifier, Color.WHITE)
        }
    }

    fun setWeekendBackground(rv: RemoteViews, identifier: Int, i: Int) {
        if (ph.highlightWeekend()) {

            if (mdh.weekStartDay == Calendar.SUNDAY && i == 0 || i == 6)
                rv.setTextColor(identifier, App.instance.resources.getColor(R.color.red))

            if (mdh.weekStartDay == Calendar.MONDAY && i == 5)
                rv.setTextColor(identifier, App.instance.resources.getColor(R.color.red))
        }
    }

    fun setEventDayBackground(eventDays: List<String>, rv: RemoteViews, identifier: Int) {
        // Dates are matched as dd.MM.yyyy strings, the format getEventDays produces.
        if (ph.eventMarks() && eventDays.contains(SimpleDateFormat("dd.MM.yyyy").format(cal.time))) {
            rv.setInt(identifier, "setBackgroundResource", R.drawable.event)
        }
    }

    fun setClickOnDay(rv: RemoteViews, identifier: Int) {
        if (ph.onDateClick()) {
            // Opens the calendar app at the selected day
            val builder = CalendarContract.CONTENT_URI.buildUpon()
            builder.appendPath("time")
            ContentUris.appendId(builder, cal.timeInMillis)

            val calendarIntent = Intent(Intent.ACTION_VIEW)
                    .setData(builder.build())

            // The view id serves as request code, so each cell keeps its own PendingIntent.
            val pIntent = PendingIntent.getActivity(App.instance,
                    identifier, calendarIntent, 0)
            rv.setOnClickPendingIntent(identifier, pIntent)
        }
    }

    fun getEventDays(cont: Context): List<String> {
        val cal = Calendar.getInstance()
        // The range runs from day 1 at 00:00:00.000 to the month's last day at 23:59:59;
        // getActualMaximum reads the month set just before, so February 2024 ends on the 29th.
        cal.set(mdh.year, mdh.month, cal.getActualMinimum(Calendar.DAY_OF_MONTH),
                0, 0, 0)
        cal.set(Calendar.MILLISECOND, 0)
        val begin = cal.timeInMillis
        cal.set(mdh.year, mdh.month, cal.getActualMaximum(Calendar.DAY_OF_MONTH),
                23, 59, 59)
        val end = cal.timeInMillis

        val calendarProvider = CalendarProvider(cont)
        val instances = calendarProvider.getInstances(begin, end)?.list ?: emptyList()

        return instances.filter {
            val event = calendarProvider.getEvent(it.eventId)
            // Each instance needs its own event lookup to learn which calendar it belongs to,
            // checked against the calendars chosen in preferences.
            val isFilteredCalendar = ph.getCalendarIds().contains(event?.calendarId)
            // Instances that began before the month, such as multi-day events, are dropped even if
            // they overlap it.
            val isDisplayedDate = it.begin >= begin
            isFilteredCalendar && isDisplayedDate
        }.map { SimpleDateFormat("dd.MM.yyyy").format(it.begin) }
    }
}
