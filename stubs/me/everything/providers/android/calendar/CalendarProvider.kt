// A small replacement for the calendar provider library (not served): only the members that the
// app calls, doing the real queries through the ContentResolver and CalendarContract.
package me.everything.providers.android.calendar

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Instances
import me.everything.providers.core.Data

class Calendar(val id: Long, val displayName: String?)

class Instance(val eventId: Long, val begin: Long)

class Event(val calendarId: Long, val title: String?)

class CalendarProvider(val context: Context) {
    /** Null when the device has no calendar storage, as for every query here. */
    val calendars: Data<Calendar>?
        get() = query(Calendars.CONTENT_URI, Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME) {
            Calendar(it.getLong(0), it.getString(1))
        }

    /** The instances that overlap begin to end. */
    fun getInstances(begin: Long, end: Long): Data<Instance>? {
        val uri = Instances.CONTENT_URI.buildUpon().appendPath(begin.toString()).appendPath(end.toString())
        return query(uri.build(), Instances.EVENT_ID, Instances.BEGIN) { Instance(it.getLong(0), it.getLong(1)) }
    }

    /** Null for an unknown id. */
    fun getEvent(eventId: Long): Event? =
            query(ContentUris.withAppendedId(Events.CONTENT_URI, eventId), Events.CALENDAR_ID, Events.TITLE) {
                Event(it.getLong(0), it.getString(1))
            }?.list?.firstOrNull()

    private fun <T> query(uri: Uri, vararg projection: String, row: (Cursor) -> T): Data<T>? =
            context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                Data(generateSequence { if (cursor.moveToNext()) row(cursor) else null }.toList())
            }
}
