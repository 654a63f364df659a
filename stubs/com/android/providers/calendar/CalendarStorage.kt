// Stand-in for the device's calendar storage, a part of the host that Robolectric lacks: a
// ContentProvider for CalendarContract.AUTHORITY over an in-memory SQLite database, which the start
// and the tests register with Robolectric.setupContentProvider and fill as a calendar app would.
// Single events only: no recurrence.
package com.android.providers.calendar

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

class CalendarStorage : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT)")
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, " +
                "dtstart INTEGER, dtend INTEGER)")
        return true
    }

    /** calendars or events; anything else throws. */
    private fun table(uri: Uri) = listOf("calendars", "events").first { it == uri.pathSegments[0] }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
            ContentUris.withAppendedId(uri, db.insert(table(uri), null, values))

    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val segments = uri.pathSegments
        if (segments[0] == "instances") {
            // instances/when/<begin>/<end>: the events that overlap the range
            return db.query("(SELECT _id AS event_id, dtstart AS begin, dtend AS end, title FROM events)",
                    projection, "begin <= ? AND end >= ?", arrayOf(segments[3], segments[2]), null, null, "begin")
        }
        // calendars, events, or one of them by the id that ends the uri
        val id = segments.getOrNull(1)
        return db.query(table(uri), projection, id?.let { "_id = ?" }, id?.let { arrayOf(it) }, null, null, sortOrder)
    }

    /**
     * Updates and deletes change nothing and report 0 rows here, unlike the device's calendar
     * provider, which applies them.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun getType(uri: Uri): String? = null
}
