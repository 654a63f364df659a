/*
 * Builds the text rows of the event list for the month the widgets show. onDataSetChanged asks the
 * calendar provider for the instances that overlap that month. It keeps those that start in the
 * month and whose event is in a chosen calendar, sorts them by start, and stores them in rows as
 * "dd.MM.yyyy title". getCount and getViewAt then read rows, which stays empty until the first
 * onDataSetChanged.
 */
package com.telvitec.monthcalwidget.widget

import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.telvitec.monthcalwidget.R
import com.telvitec.monthcalwidget.util.PreferencesHelper
import me.everything.providers.android.calendar.CalendarProvider
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * The rows of the event list: the events of the month that the widgets show, in the chosen
 * calendars, by the rule of CalendarFillingHelper.getEventDays, in start order.
 */
class WidgetFactory(val context: Context, intent: Intent) : RemoteViewsService.RemoteViewsFactory {
    private var rows = listOf<String>()

    override fun onCreate() {
    }

    override fun onDataSetChanged() {
        val mdh = WidgetProvider.monthDisplayHelper
        val cal = Calendar.getInstance()
        cal.clear()
        // cal.clear() zeroes the time first, so begin is local midnight of the 1st; the helper's
        // month is used as a Calendar month, counting from 0.
        cal.set(mdh.year, mdh.month, 1)
        val begin = cal.timeInMillis
        cal.add(Calendar.MONTH, 1)

        val calendarProvider = CalendarProvider(context)
        val calendarIds = PreferencesHelper(context).getCalendarIds()
        // The range ends 1 ms before the next month's 1st. No provider data means no rows.
        val instances = calendarProvider.getInstances(begin, cal.timeInMillis - 1)?.list ?: emptyList()
        // An event that began last month but runs into this one overlaps the range, so this begin
        // filter drops it.
        rows = instances.filter { it.begin >= begin }.sortedBy { it.begin }.mapNotNull { instance ->
            calendarProvider.getEvent(instance.eventId)?.takeIf { calendarIds.contains(it.calendarId) }?.let {
                SimpleDateFormat("dd.MM.yyyy").format(instance.begin) + " " + it.title
            }
        }
    }

    override fun onDestroy() {
    }

    override fun getCount() = rows.size

    override fun getViewAt(position: Int): RemoteViews {
        val row = RemoteViews(context.packageName, R.layout.event_row)
        row.setTextViewText(R.id.event, rows[position])
        return row
    }

    override fun getLoadingView(): RemoteViews? = null

    override fun getViewTypeCount() = 1

    override fun getItemId(position: Int) = position.toLong()

    override fun hasStableIds() = false
}
