// Stand-in for the TV system's Watch Next provider (authority android.media.tv), which belongs to a
// host that is not here. It keeps rows in memory and has only what WatchNext calls: insert, a query
// of the asked columns, and delete by the row's uri. Tests register it with
// Robolectric.setupContentProvider.
package com.tellanex.tvplayer

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

class WatchNextProvider : ContentProvider() {
    /** The rows by _id, in the order they were inserted. */
    val rows = LinkedHashMap<Long, ContentValues>()
    private var nextId = 1L

    override fun onCreate() = true

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = nextId++
        rows[id] = ContentValues(values).apply { put("_id", id) }
        return ContentUris.withAppendedId(uri, id)
    }

    @Synchronized
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
        val columns = projection!!
        return MatrixCursor(columns).apply { rows.values.forEach { row -> addRow(columns.map { row.get(it) }) } }
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) =
        if (rows.remove(ContentUris.parseId(uri)) != null) 1 else 0

    /**
     * Here update always returns 0 and changes nothing, unlike the system TV provider, which
     * updates the matching Watch Next rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    override fun getType(uri: Uri): String? = null
}
