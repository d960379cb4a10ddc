package com.landetor.nobiscolorimetry.nobisdatabase

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class NobiDBHelper(context: Context, name: String, factory: SQLiteDatabase.CursorFactory?, version: Int) :
    SQLiteOpenHelper(context, name, factory, version) {


    override fun onCreate(db: SQLiteDatabase) {
        // Runs only when the database file does not exist yet.
        db.execSQL(ItemDAO.CREATE_TABLE)
    }

    /**
     * Any version change drops the table, so all stored spectra are lost on upgrade.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // NOTE: This method is called only when database version is
        // changed. alter [TABLE] statements can be used instead
        db.execSQL("DROP TABLE IF EXISTS " + ItemDAO.TABLE_NAME)
        // create fresh spectrum table
        onCreate(db)
    }

    companion object {
        // database constants
        var DATABASE_NAME = "mydata.db"
            private set
        var VERSION = 2
            private set

        /**
         * Each call builds a new helper and connection; callers own the returned database and must
         * close it.
         */
        fun getDatabase(context: Context): SQLiteDatabase {
            val dbHelper = NobiDBHelper(
                context, DATABASE_NAME, null, VERSION
            )
            return dbHelper.writableDatabase
        }
    }
}
