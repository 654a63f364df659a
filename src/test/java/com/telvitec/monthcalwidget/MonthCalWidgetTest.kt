/*
 * Checks the widgets end to end on the main looper: grid and title, navigation, refresh
 * broadcasts, weekend colours, event marks, date taps, the event list, the settings screen, the
 * daily job, and two helper libraries. setUp gives each test a fresh calendar provider with
 * calendars 1 and 2, keeps only calendar 1 chosen, and resets the shared month to the current one.
 * Tests drive the widgets through taps and broadcasts and idle the looper before reading the
 * views. They then read cells by resource name, and read colours and background resource ids from
 * the shadows.
 */
package com.telvitec.monthcalwidget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.preference.MultiSelectListPreference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.provider.CalendarContract
import android.provider.CalendarContract.Events
import android.util.Log
import android.view.View
import android.widget.AbsoluteLayout
import android.widget.ActionMenuView
import android.widget.TextView
import com.android.providers.calendar.CalendarStorage
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobProxy
import com.evernote.android.job.v21.PlatformJobService
import com.evernote.android.job.util.JobCat
import com.telvitec.monthcalwidget.config.MCWSettings
import com.telvitec.monthcalwidget.extensions.debug
import com.telvitec.monthcalwidget.extensions.error
import com.telvitec.monthcalwidget.util.DailySyncJob
import com.telvitec.monthcalwidget.widget.WidgetProvider
import com.telvitec.monthcalwidget.widget.WidgetProvider4X3
import com.telvitec.monthcalwidget.widget.WidgetProvider4X4
import com.telvitec.monthcalwidget.widget.WidgetService
import org.jetbrains.anko._AbsoluteLayout
import org.jetbrains.anko._ActionMenuView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MonthCalWidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * Today's day of the month, read once when each test instance is built; it is used to find the
     * today cell in the grid.
     */
    private val day = Calendar.getInstance()[Calendar.DAY_OF_MONTH]

    @Before
    fun setUp() {
        // Registered anew for each test, so the inserts below start from empty tables.
        Robolectric.setupContentProvider(CalendarStorage::class.java, CalendarContract.AUTHORITY)
        insert(CalendarContract.Calendars.CONTENT_URI, "_id" to 1, "calendar_displayName" to "Home")
        insert(CalendarContract.Calendars.CONTENT_URI, "_id" to 2, "calendar_displayName" to "Work")
        // WidgetProvider's companion outlives a test and reads the first test's preferences.
        setPreferences { clear().putStringSet("calendars_preference", setOf("1")) }
        // Without this, a month moved by an earlier test's navigation would carry over into the
        // next test.
        WidgetProvider.monthDisplayHelper = WidgetProvider.initMonthDisplayHelper()
    }

    /**
     * Every value is put as text. The calendar provider's INTEGER columns store numeric text as
     * numbers, so the dtstart and dtend comparisons stay numeric.
     */
    private fun insert(uri: Uri, vararg values: Pair<String, Any>) =
            app.contentResolver.insert(uri, ContentValues().apply { values.forEach { put(it.first, it.second.toString()) } })

    /** An event on that day of the next month, so that today's styling stays out. */
    private fun event(calendarId: Int, title: String, day: Int, hour: Int = 10) {
        val start = Calendar.getInstance()
        start.add(Calendar.MONTH, 1)
        // Setting the whole date overrides the day that add clamped, for example the 31st moved
        // into a 30-day month. Hour 0 on day 1 makes the event start exactly at the month's first
        // millisecond.
        start.set(start[Calendar.YEAR], start[Calendar.MONTH], day, hour, 0, 0)
        start.set(Calendar.MILLISECOND, 0)
        insert(Events.CONTENT_URI, Events.CALENDAR_ID to calendarId, Events.TITLE to title,
                Events.DTSTART to start.timeInMillis, Events.DTEND to start.timeInMillis + 3600000)
    }

    private fun setPreferences(edit: SharedPreferences.Editor.() -> Unit) =
            listOf<Context>(app, WidgetProvider.preferencesHelper.context).forEach {
                PreferenceManager.getDefaultSharedPreferences(it).edit().apply(edit).commit()
            }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Both sizes are placed with the 4x4 layout, so the same cell names exist in each.
     */
    private fun place(provider: Class<out WidgetProvider>) = widgets.createWidget(provider, R.layout.main_4x4)

    private fun cell(widget: Int, name: String) = widgets.getViewFor(widget)
            .findViewById<TextView>(app.resources.getIdentifier(name, "id", app.packageName))

    private fun title(widget: Int) = cell(widget, "monthyear").text.toString()

    private fun weekdays(widget: Int) = (1..7).joinToString(" ") { cell(widget, "day$it").text }

    /** The 42 date cells, row by row, and the index of the 1st of the shown month among them. */
    private fun grid(widget: Int) = (0..5).flatMap { row -> (0..6).map { cell(widget, "date$row$it") } }
            .let { cells -> cells to cells.indexOfFirst { it.text == "1" } }

    /**
     * The drawable resource the view's background was loaded from, as the shadow records it.
     */
    private fun background(view: View) = shadowOf(view.background).createdFromResId

    /**
     * Standalone month name and four-digit year for now plus offset months. This must match the
     * widget's title in the default locale.
     */
    private fun month(offset: Int) =
            SimpleDateFormat("LLLL yyyy").format(Calendar.getInstance().apply { add(Calendar.MONTH, offset) }.time)

    private fun click(widget: Int, name: String) {
        cell(widget, name).performClick()
        // The tap's broadcast is handled only once the looper runs, so the views are read after
        // this.
        idle()
    }

    @Test
    fun appStartsWithJobManager() {
        // Starting the application sets App.instance, and JobManager.instance() throws unless the
        // app has created the manager.
        assertSame(app, App.instance)
        JobManager.instance()
    }

    @Test
    fun placedWidgetsShowTheCurrentMonth() {
        listOf(place(WidgetProvider4X4::class.java), place(WidgetProvider4X3::class.java)).forEach { widget ->
            assertEquals(month(0), title(widget))
            // Preferences are cleared in setUp, so the default first day of the week, Monday,
            // applies.
            assertEquals("Mon Tue Wed Thu Fri Sat Sun", weekdays(widget))
            val (cells, first) = grid(widget)
            // The cells before the 1st belong to the previous month and must look inactive.
            cells.take(first).forEach {
                assertEquals(R.drawable.inactive_day, background(it))
                assertEquals(app.getColor(R.color.gray), it.currentTextColor)
            }
            assertEquals(R.drawable.today, background(cells[first + day - 1]))
            // Today's cell has white text; -1 is opaque white as an ARGB int.
            assertEquals(-1, cells[first + day - 1].currentTextColor)
        }
    }

    @Test
    fun navigationMovesOnlyTheTappedSize() {
        val big = place(WidgetProvider4X4::class.java)
        val small = place(WidgetProvider4X3::class.java)
        click(big, "nextmonth")
        assertEquals(month(1), title(big))
        // Each widget size keeps its own shown month, so the 4x3 widget still shows the current
        // one.
        assertEquals(month(0), title(small))
        click(big, "prevmonth")
        click(big, "prevmonth")
        // One step forward and two back end at the previous month; tapping the title then returns
        // to the current month.
        assertEquals(month(-1), title(big))
        click(big, "monthyear")
        assertEquals(month(0), title(big))
    }

    @Test
    fun refreshBroadcastsBringBackTheCurrentMonth() {
        val widget = place(WidgetProvider4X4::class.java)
        // Robolectric registers manifest receivers by their actions alone, so the provider change
        // comes without the calendar's uri here.
        listOf(WidgetProvider.UPD_AFTER_SETTINGS, WidgetProvider.EVENT_ADDED, DailySyncJob.WIDGET_NEW_DAY).forEach {
            click(widget, "nextmonth")
            app.sendBroadcast(Intent(it))
            idle()
            // The action is the assertion message, so a failure names the broadcast that did not
            // reset the month.
            assertEquals(it, month(0), title(widget))
        }
    }

    /** In-month days but today are red exactly in the weekend columns. */
    private fun assertWeekend(widget: Int, vararg weekend: Int) {
        val (cells, first) = grid(widget)
        // A cell counts as in-month when its number equals its offset from the 1st plus one. This
        // excludes the next month's trailing days, whose numbers restart at 1. It also leaves out
        // today's white cell.
        cells.withIndex().filter { (i, it) -> i >= first && it.text == "${i - first + 1}" && it.currentTextColor != -1 }
                .forEach { (i, it) -> assertEquals("$i", i % 7 in weekend, it.currentTextColor == app.getColor(R.color.red)) }
    }

    private fun changeSettings(edit: SharedPreferences.Editor.() -> Unit) {
        setPreferences(edit)
        // Writes the settings, then sends the broadcast that makes the widgets reread them.
        app.sendBroadcast(Intent(WidgetProvider.UPD_AFTER_SETTINGS))
        idle()
    }

    @Test
    fun weekendAndFirstDayOfWeek() {
        val widget = place(WidgetProvider4X4::class.java)
        assertWeekend(widget, 5, 6)
        // "1" is Calendar.SUNDAY as text, which firstDayOfWeek parses with toInt. Sunday then sits
        // in column 0 and Saturday in column 6.
        changeSettings { putString("first_day_of_week_preference", "1") }
        assertEquals("Sun Mon Tue Wed Thu Fri Sat", weekdays(widget))
        assertWeekend(widget, 0, 6)
        changeSettings { putBoolean("highlight_weekend_preference", false) }
        // With highlighting off, no in-month cell may be red.
        assertWeekend(widget)
    }

    @Test
    fun eventMarksInChosenCalendars() {
        // Calendar 1 is chosen, so its event on the 1st of next month gets a mark. Calendar 2 is
        // not chosen, so its event on the 2nd gets none.
        event(1, "New year", 1, 0)
        event(2, "Meeting", 2)
        val widget = place(WidgetProvider4X4::class.java)
        click(widget, "nextmonth")
        val (cells, first) = grid(widget)
        assertEquals(R.drawable.event, background(cells[first]))
        assertEquals(R.drawable.day, background(cells[first + 1]))
        changeSettings { putBoolean("event_marks_preference", false) }
        // The settings broadcast has reset the widget to the current month, so it steps forward
        // again to the month with the event.
        click(widget, "nextmonth")
        grid(widget).let { (cells, first) -> assertEquals(R.drawable.day, background(cells[first])) }
    }

    @Test
    fun dateTapOpensTheCalendarApp() {
        val widget = place(WidgetProvider4X4::class.java)
        // first + 1 is the 2nd of the current month.
        grid(widget).let { (cells, first) -> cells[first + 1].performClick() }
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The view intent's data is the calendar time uri, ending in milliseconds; the day
        // formatted from them must be the 2nd.
        val time = view.data.toString().removePrefix("content://com.android.calendar/time/").toLong()
        assertEquals(SimpleDateFormat("02.MM.yyyy").format(Date()), SimpleDateFormat("dd.MM.yyyy").format(time))
        changeSettings { putBoolean("date_click_preference", false) }
        grid(widget).let { (cells, first) -> cells[first + 1].performClick() }
        idle()
        // With date taps turned off, the same tap starts no activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun eventListOfTheShownMonth() {
        event(1, "Late", 20)
        event(1, "Early", 3)
        event(2, "Other calendar", 4)
        val widget = place(WidgetProvider4X4::class.java)
        val factory = Robolectric.setupService(WidgetService::class.java).onGetViewFactory(Intent())
        fun rows() = (0 until factory.count).map { (factory.getViewAt(it).apply(app, null) as TextView).text.toString() }
        factory.onCreate()
        factory.onDataSetChanged()
        // Before navigation the shown month is the current one, and every event lies in the next
        // month, so the list is empty.
        assertEquals(listOf<String>(), rows())
        click(widget, "nextmonth")
        factory.onDataSetChanged()
        val date = SimpleDateFormat(".MM.yyyy").format(Calendar.getInstance().apply { add(Calendar.MONTH, 1) }.time)
        // The rows come sorted by start, not by insertion order. The event on the 4th is dropped
        // because calendar 2 is not chosen.
        assertEquals(listOf("03$date Early", "20$date Late"), rows())
    }

    @Test
    fun settingsScreen() {
        // setup runs the activity through create, start and resume before the done button is
        // tapped.
        fun done(intent: Intent): Activity = Robolectric.buildActivity(MCWSettings::class.java, intent).setup().get()
                .apply { findViewById<View>(R.id.button_done).performClick() }
        val configure = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
        val settings = done(Intent(configure).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7))
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
        // A configure intent that carries a widget id gets RESULT_OK and that same id back.
        assertEquals(7, shadowOf(settings).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertTrue(settings.isFinishing)
        val calendars = (settings.fragmentManager.findFragmentById(R.id.content_frame) as PreferenceFragment)
                .findPreference("calendars_preference") as MultiSelectListPreference
        // The calendar choices show the display names as entries and the _id values as text entry
        // values.
        assertEquals(listOf("Home", "Work", "1", "2"), (calendars.entries + calendars.entryValues).map { it.toString() })
        // A configure intent without a widget id, and a plain intent, both finish with no result
        // intent.
        listOf(configure, Intent()).forEach { assertNull(shadowOf(done(it)).resultIntent) }
        // Three done taps give three settings broadcasts, one for each activity, whether or not a
        // result was set.
        assertEquals(3, shadowOf(app).broadcastIntents.count { it.action == WidgetProvider.UPD_AFTER_SETTINGS })
    }

    @Test
    fun dailyJobBringsTheNewDay() {
        fun send(action: String) {
            app.sendBroadcast(Intent(action).setClass(app, WidgetProvider4X4::class.java))
            idle()
        }
        send(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
        send(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
        // Disabling the only enabled kind leaves no scheduled job.
        assertTrue(JobManager.instance().allJobRequests.isEmpty())
        send(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
        send(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
        // The last 4x4 widget is gone; the 4x3 one still needs the new day.
        val widget = place(WidgetProvider4X3::class.java)
        send(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
        val requests = JobManager.instance().getAllJobRequestsForTag(DailySyncJob.TAG)
        // Two enables schedule the daily job only once. Disabling the 4x4 kind while a 4x3 widget
        // exists keeps that job.
        assertEquals(1, requests.size)
        click(widget, "nextmonth")
        // The shadow reports a connected Wi-Fi network while the job runs.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val service = Robolectric.setupService(PlatformJobService::class.java)
        // Runs the scheduled request directly through the platform job service, as the system
        // would when it is due.
        JobProxy.Common(service, JobCat("test"), requests.first().jobId).executeJobRequest(requests.first(), null)
        idle()
        // The job's new-day broadcast brings the navigated widget back to the current month.
        assertEquals(month(0), title(widget))
    }

    @Test
    fun ankoLayoutParams() {
        val child = View(app)
        with(_AbsoluteLayout(app)) {
            // The init block runs after the params are built, so its x = 5 replaces the 3 passed
            // in; the same child is returned.
            assertSame(child, child.lparams(10, 20, 3, 4) { x = 5 })
            val params = child.layoutParams as AbsoluteLayout.LayoutParams
            assertEquals(listOf(10, 20, 5, 4), listOf(params.width, params.height, params.x, params.y))
            // Params are taken from an existing instance, then the init block sets y.
            assertSame(child, child.lparams(params) { y = 6 })
            assertEquals(6, (child.layoutParams as AbsoluteLayout.LayoutParams).y)
            // Null for both params is rejected with a NullPointerException.
            assertThrows(NullPointerException::class.java) { child.lparams(null, null) }
        }
        with(_ActionMenuView(app)) {
            assertSame(child, child.lparams(10, 20) { gravity = 3 })
            assertEquals(3, (child.layoutParams as ActionMenuView.LayoutParams).gravity)
            assertSame(child, child.lparams(child.layoutParams) { gravity = 5 })
            assertEquals(5, (child.layoutParams as ActionMenuView.LayoutParams).gravity)
            assertThrows(NullPointerException::class.java) { child.lparams(null, null) }
        }
    }

    @Test
    fun loggingHelpers() {
        debug("shown")
        error(42)
        // The logs are found under this class's simple name. error turns its argument into text,
        // so 42 becomes "42".
        assertEquals(listOf(Log.DEBUG to "shown", Log.ERROR to "42"),
                ShadowLog.getLogsForTag("MonthCalWidgetTest").map { it.type to it.msg })
    }
}
