/*
 * Drives a month-calendar widget whose displayed month lives in one helper in the companion
 * object, shared by every instance and by both size subclasses. Button taps, settings changes,
 * calendar provider changes and the daily new-day broadcast move or reset that helper. Every
 * widget of the receiving class is then redrawn by updateWidget, which fills the grid and binds
 * the event list to WidgetService.
 */
package com.telvitec.monthcalwidget.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.MonthDisplayHelper
import android.widget.RemoteViews

import com.evernote.android.job.JobManager
import com.telvitec.monthcalwidget.App
import com.telvitec.monthcalwidget.R
import com.telvitec.monthcalwidget.util.CalendarFillingHelper
import com.telvitec.monthcalwidget.util.DailySyncJob
import com.telvitec.monthcalwidget.util.PreferencesHelper

import java.util.Calendar

open class WidgetProvider : AppWidgetProvider() {

    companion object {
        /**
         * Built once when the companion loads and replaced by reset; nextMonth and previousMonth
         * mutate it in place.
         */
        lateinit var monthDisplayHelper: MonthDisplayHelper

        val preferencesHelper = PreferencesHelper(App.instance)

        /**
         * Each initMonthDisplayHelper call sets these to the date at that moment.
         */
        var yearNow = 0
        var monthNow = 0
        var today = 0

        /**
         * Points back at the current month, with the week starting on the day stored in
         * preferences; on 15 March it records month 2, because Calendar months count from 0, and
         * day 15.
         */
        fun initMonthDisplayHelper(): MonthDisplayHelper {
            val calendar = Calendar.getInstance()
            yearNow = calendar.get(Calendar.YEAR)
            monthNow = calendar.get(Calendar.MONTH)
            today = calendar[Calendar.DAY_OF_MONTH]

            return MonthDisplayHelper(yearNow, monthNow, preferencesHelper.firstDayOfWeek())
        }

        lateinit var WIDGET_CLICK_NEXT: String
            private set
        lateinit var WIDGET_CLICK_PREV: String
            private set
        lateinit var WIDGET_CLICK_CURRENT_MONTH: String
            private set
        lateinit var UPD_AFTER_SETTINGS: String
            private set
        lateinit var EVENT_ADDED: String
            private set
        lateinit var WIDGET_NEW_DAY: String
            private set
        /**
         * Every action onReceive reacts to; any other broadcast goes straight to the base class.
         */
        val actions: List<String>

        init {
            WIDGET_CLICK_NEXT = "com.telvitec.monthcalwidget.ACTION_NEXT_MONTH"
            WIDGET_CLICK_PREV = "com.telvitec.monthcalwidget.ACTION_PREV_MONTH"
            WIDGET_CLICK_CURRENT_MONTH = "com.telvitec.monthcalwidget.ACTION_CURRENT_MONTH"
            UPD_AFTER_SETTINGS = "com.telvitec.monthcalwidget.APPWIDGET_UPDATE_AFTER_SETTINGS"
            EVENT_ADDED = Intent.ACTION_PROVIDER_CHANGED
            WIDGET_NEW_DAY = "com.telvitec.monthcalwidget.ACTION_NEW_DAY"
            // Built after the assignments above, since reading an unset lateinit property would
            // throw.
            actions = listOf(
                WIDGET_CLICK_NEXT,
                WIDGET_CLICK_PREV,
                WIDGET_CLICK_CURRENT_MONTH,
                UPD_AFTER_SETTINGS,
                EVENT_ADDED,
                WIDGET_NEW_DAY
            )
            monthDisplayHelper = initMonthDisplayHelper()
        }
    }

    private val widgetLayout by lazy {
        // Chooses by runtime class, so the 4X3 subclass gets the 4x3 layout and every other class,
        // including 4X4, gets the 4x4 one.
        if (javaClass.name == "com.telvitec.monthcalwidget.widget.WidgetProvider4X3") {
            R.layout.main_4x3
        } else {
            R.layout.main_4x4
        }
    }

    fun reset() {
        monthDisplayHelper = initMonthDisplayHelper()
    }

    override fun onEnabled(context: Context) {
        // Runs when the first widget of this class is placed.
        DailySyncJob.schedule()
        super.onEnabled(context)
    }

    override fun onDisabled(context: Context) {
        // Each size is disabled on its own; the daily job stays while widgets of the other size remain.
        val appWidgetManager = AppWidgetManager.getInstance(context)
        if (listOf(WidgetProvider4X3::class.java, WidgetProvider4X4::class.java)
                        .all { appWidgetManager.getAppWidgetIds(ComponentName(context, it)).isEmpty() }) {
            JobManager.instance().cancelAll()
        }
        super.onDisabled(context)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach {
            updateWidget(context, appWidgetManager, it)
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Next and previous shift the shared month by one; every other listed action, such as a
        // title tap or a new day, snaps back to today's month.
        if (actions.contains(intent.action)) {
            when (intent.action) {
                WIDGET_CLICK_NEXT -> nextMonth()
                WIDGET_CLICK_PREV -> previousMonth()
                else -> reset()
            }

            // javaClass.name is the subclass that received the broadcast, so only widgets of that
            // size are redrawn here, although the month changed for both sizes.
            val thisAppWidget = ComponentName(context.packageName, javaClass.name)
            val appWidgetManager = AppWidgetManager.getInstance(context)
            appWidgetManager.getAppWidgetIds(thisAppWidget).forEach{
                updateWidget(context, appWidgetManager, it)
            }
        }
        super.onReceive(context, intent)
    }

    fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val remoteViews = RemoteViews(context.packageName, widgetLayout)

        setViewAction(context, remoteViews, WIDGET_CLICK_NEXT, R.id.nextmonth)
        setViewAction(context, remoteViews, WIDGET_CLICK_PREV, R.id.prevmonth)
        setViewAction(context, remoteViews, WIDGET_CLICK_CURRENT_MONTH, R.id.monthyear)

        // Draws the month grid from the shared helper's current state.
        CalendarFillingHelper(monthDisplayHelper).fillCalendar(context, remoteViews)

        val svcIntent = Intent(context, WidgetService::class.java)
        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // Intent equality ignores extras, so the widget id is folded into the data URI to give
        // each widget its own list intent.
        svcIntent.data = Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME))
        remoteViews.setRemoteAdapter(R.id.listViewWidget, svcIntent)
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listViewWidget)

        appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
    }

    fun nextMonth() {
        monthDisplayHelper.nextMonth()
    }

    fun previousMonth() {
        monthDisplayHelper.previousMonth()
    }

    fun setViewAction(cont: Context, rv: RemoteViews, action: String, idView: Int) {
        val intent = Intent(cont, javaClass)
        intent.action = action
        // Request code 0 is shared, but the differing action keeps each button's PendingIntent
        // distinct.
        rv.setOnClickPendingIntent(idView, PendingIntent.getBroadcast(cont, 0, intent, 0))
    }

}
