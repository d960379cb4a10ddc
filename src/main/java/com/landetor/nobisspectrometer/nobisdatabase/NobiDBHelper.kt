/*
 * Opens the app's SQLite database at schema VERSION and creates the spectrum table the first time
 * it is used. When the stored version is older, the table is dropped and recreated, so all of its
 * rows are lost.
 */
package com.landetor.nobisspectrometer.nobisdatabase

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class NobiDBHelper(context: Context, name: String, factory: SQLiteDatabase.CursorFactory?, version: Int) :
    SQLiteOpenHelper(context, name, factory, version) {

    companion object {
        val DATABASE_NAME: String = "mydata.db"
        val VERSION: Int = 5
        /**
         * Builds a new helper on every call and returns that helper's writable handle.
         */
        fun getDatabase(context: Context): SQLiteDatabase {
            return NobiDBHelper(context, DATABASE_NAME, null, VERSION).writableDatabase
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(ItemDAO.CREATE_TABLE)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Drop the old table and recreate it
        db.execSQL("DROP TABLE IF EXISTS " + ItemDAO.TABLE_NAME)
        onCreate(db)
    }
}
