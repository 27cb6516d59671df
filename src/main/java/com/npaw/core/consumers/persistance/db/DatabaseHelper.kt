/*
 * Defines the SQLite table where events are kept while offline, one row per event.
 * SQLiteOpenHelper calls onCreate when the database is first opened and onUpgrade when
 * DATABASE_VERSION is above the stored version.
 */
package com.npaw.core.consumers.persistance.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The database of events stored while offline. */
class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    override fun onCreate(db: SQLiteDatabase) {
        // session_root is the only nullable column. id is assigned by SQLite and keeps increasing.
        db.execSQL(
            "CREATE TABLE $TABLE_EVENTS (" +
                "$COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "$COLUMN_ACCOUNT_CODE TEXT NOT NULL, " +
                "$COLUMN_NAME TEXT NOT NULL, " +
                "$COLUMN_DATA TEXT NOT NULL, " +
                "$COLUMN_SESSION_ROOT TEXT, " +
                "$COLUMN_TIMEMARK INTEGER NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // An upgrade drops the table, so every stored event is lost. Going from version 1 to 2
        // leaves an empty table.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_EVENTS")
        onCreate(db)
    }

    companion object {
        const val DATABASE_NAME = "npaw_offline_events.db"
        /**
         * Raising this number makes onUpgrade run on the next open.
         */
        const val DATABASE_VERSION = 1
        const val TABLE_EVENTS = "events"
        const val COLUMN_ID = "id"
        const val COLUMN_ACCOUNT_CODE = "account_code"
        const val COLUMN_NAME = "name"
        const val COLUMN_DATA = "data"
        const val COLUMN_SESSION_ROOT = "session_root"
        const val COLUMN_TIMEMARK = "timemark"
    }
}
