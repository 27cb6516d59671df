/*
 * Stores offline data events as rows of one table and reads them back per account in insertion
 * order. Each event comes back paired with its row id, so callers can delete exactly the rows they
 * have sent. The three methods are synchronized on the repository, so an insert cannot interleave
 * with a read or delete made through the same instance. Params go in as a JSON object string and
 * come back as a string map.
 */
package com.npaw.core.consumers.persistance.db

import android.content.ContentValues
import com.npaw.analytics.core.data.DataEventRepository
import com.npaw.core.consumers.persistance.db.DatabaseHelper.Companion.COLUMN_ACCOUNT_CODE
import com.npaw.core.consumers.persistance.db.DatabaseHelper.Companion.COLUMN_DATA
import com.npaw.core.consumers.persistance.db.DatabaseHelper.Companion.COLUMN_ID
import com.npaw.core.consumers.persistance.db.DatabaseHelper.Companion.COLUMN_NAME
import com.npaw.core.consumers.persistance.db.DatabaseHelper.Companion.COLUMN_SESSION_ROOT
import com.npaw.core.consumers.persistance.db.DatabaseHelper.Companion.COLUMN_TIMEMARK
import com.npaw.core.consumers.persistance.db.DatabaseHelper.Companion.TABLE_EVENTS
import com.npaw.core.data.DataEvent
import com.npaw.core.sessions.CoreSession
import org.json.JSONObject

/** [DataEventRepository] on the SQLite database of [DatabaseHelper]; the params are kept as JSON. */
class DataEventDatabaseRepository(private val dbHelper: DatabaseHelper) : DataEventRepository {

    @Synchronized
    override fun insert(event: DataEvent): Long {
        val values = ContentValues().apply {
            put(COLUMN_ACCOUNT_CODE, event.accountCode)
            put(COLUMN_NAME, event.name)
            put(COLUMN_DATA, JSONObject(event.data).toString())
            put(COLUMN_SESSION_ROOT, event.session.root)
            put(COLUMN_TIMEMARK, event.timemark)
        }
        // insertOrThrow raises on a failed insert instead of returning -1, and otherwise gives the
        // new row id; OfflineEventsController.store catches the exception and calls its failure
        // callback.
        return dbHelper.writableDatabase.insertOrThrow(TABLE_EVENTS, null, values)
    }

    @Synchronized
    override fun getAll(accountCode: String): List<Pair<Long, DataEvent>> {
        val events = mutableListOf<Pair<Long, DataEvent>>()
        // Only rows of the given account are read, lowest id first, so a batch keeps the order in
        // which its events were stored.
        dbHelper.readableDatabase.query(
            TABLE_EVENTS, null, "$COLUMN_ACCOUNT_CODE = ?", arrayOf(accountCode), null, null, "$COLUMN_ID ASC"
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val json = JSONObject(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DATA)))
                // Each value is read back with getString, which turns non-string JSON values into
                // their string form, so the map is always String to String.
                val data = json.keys().asSequence().associateWith { json.getString(it) }
                val root = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SESSION_ROOT))
                // The session is rebuilt around the stored root rather than a fresh FastData
                // token; an empty stored root makes the provider return empty, so root stays "".
                events += cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID)) to DataEvent(
                    accountCode,
                    cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME)),
                    data,
                    CoreSession { root },
                    cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TIMEMARK))
                )
            }
        }
        return events
    }

    @Synchronized
    override fun delete(ids: List<Long>) {
        // An empty list returns early, since the clause would otherwise read `IN ()`, which is not
        // valid SQL.
        if (ids.isEmpty()) return
        // The Long ids are joined into the clause as they are, e.g. ids 3 and 7 give `IN (3,7)`.
        dbHelper.writableDatabase.delete(
            TABLE_EVENTS, "$COLUMN_ID IN (${ids.joinToString(",")})", null
        )
    }
}
