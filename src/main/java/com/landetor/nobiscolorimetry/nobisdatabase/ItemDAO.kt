/*
 * Reads and writes SpectrumData rows in one SQLite table whose schema is CREATE_TABLE. Each
 * instance opens its own writable database through NobiDBHelper when it is built, and keeps it
 * until close(), after which its other methods can no longer use it. Writes go through
 * itemToContentValues, which fills every column except the key. Reads go through getRecord, which
 * maps a cursor row back by column position, so both must follow the column order in CREATE_TABLE.
 */
package com.landetor.nobiscolorimetry.nobisdatabase

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import java.util.ArrayList
import java.util.Date

class ItemDAO(context: Context) {
    private val db: SQLiteDatabase = NobiDBHelper.getDatabase(context)

    // get a list of all rows
    // the rows are returned as SpectrumData objects stored in an ArrayList
    val all: ArrayList<SpectrumData>
        get() {
            // A query with null columns, selection and order returns every column in table order,
            // which getRecord depends on; an empty table gives an empty list.
            val list = ArrayList<SpectrumData>()
            val cursor = db.query(
                TABLE_NAME, null, null, null,
                null, null, null, null
            )
            while (cursor.moveToNext()) {
                list.add(getRecord(cursor))
            }
            cursor.close()
            return list
        }

    //get a count of all rows
    //the count can be used to test whether the table is empty or not
    fun getCount(): Int {
        // The table name is written out here rather than taken from TABLE_NAME, so the two must
        // stay equal; COUNT(*) yields one row even for an empty table.
        val cursor = db.rawQuery("SELECT COUNT(*) FROM spectrum", null)
        var count = 0
        if (cursor.moveToNext()) {
            count = cursor.getInt(0)
        }
        cursor.close()
        return count
    }

    fun close() {
        db.close()
    }

    fun insert(spectrumData: SpectrumData): SpectrumData {
        val cv = ContentValues()
        itemToContentValues(spectrumData, cv)
        // The id passed in is ignored because itemToContentValues never writes KEY_ID; the
        // database assigns the next key, or insert returns -1 on failure, and that value
        // overwrites spectrumData.id.
        spectrumData.id = db.insert(TABLE_NAME, null, cv)
        return spectrumData
    }

    fun update(spectrumData: SpectrumData): Boolean {
        // create ContentValues from SpectrumData
        val cv = ContentValues()
        itemToContentValues(spectrumData, cv)
        // create string for where clause, using key of the record
        val where = KEY_ID + " = " + spectrumData.id
        // update the row
        val rowCount = db.update(TABLE_NAME, cv, where, null)
        // True only when a row had that id; an id of 0, or -1 from a failed insert, matches
        // nothing and returns false.
        return rowCount > 0
    }

    private fun itemToContentValues(
        spectrumData: SpectrumData,
        cv: ContentValues
    ) {
        // DATE is the only column besides the key that CREATE_TABLE declares NOT NULL.
        cv.put(DATE, spectrumData.datetime)
        cv.put(TITLE, spectrumData.title)
        cv.put(SENSOR, spectrumData.sensorId)
        cv.put(IS_SATURATE, spectrumData.isSaturate)
        cv.put(INTEGRAL_TIME, spectrumData.integralTime)
        cv.put(SPECTRUM_X, spectrumData.spectrumX)
        cv.put(SPECTRUM_Y, spectrumData.spectrumY)
        cv.put(SPECTRUM_Z, spectrumData.spectrumZ)
        cv.put(WAVELENGTH, spectrumData.wavelength)
        cv.put(SPECTRUM_DATA, spectrumData.spectrum)
    }

    fun delete(key: Long): Boolean {
        // delete the row
        val where = KEY_ID + " = " + key
        // Returns false when no row has the key, e.g. delete(99) on a table holding ids 1 to 4.
        val rowCount = db.delete(TABLE_NAME, where, null)
        return rowCount > 0
    }

    //get one row
    //the row is returned as a SpectrumData object
    operator fun get(key: Long): SpectrumData? {
        var spectrumData: SpectrumData? = null
        val where = KEY_ID + " = " + key

        val cursor = db.query(TABLE_NAME, null, where,
            null, null, null, null)
        // KEY_ID is the primary key, so at most one row matches; no match leaves the result null.
        if (cursor.moveToFirst()) {
            spectrumData = getRecord(cursor)
        }
        cursor.close()
        return spectrumData
    }

    private fun getRecord(cursor: Cursor): SpectrumData {
        val spectrumData = SpectrumData()
        // Indexes 0 to 10 follow the column order of CREATE_TABLE (0 is _id, 10 is spectrum_data),
        // so adding or reordering a column means changing these indexes too.
        spectrumData.id = cursor.getLong(0)
        spectrumData.datetime = cursor.getLong(1)
        spectrumData.title = cursor.getString(2)
        spectrumData.sensorId = cursor.getString(3)
        spectrumData.isSaturate = cursor.getString(4)
        spectrumData.integralTime = cursor.getInt(5)
        spectrumData.spectrumX = cursor.getFloat(6)
        spectrumData.spectrumY = cursor.getFloat(7)
        spectrumData.spectrumZ = cursor.getFloat(8)
        spectrumData.wavelength = cursor.getString(9)
        spectrumData.spectrum = cursor.getString(10)
        return spectrumData
    }

    /**
     * Inserts four sample records.
     */
    fun createSampleData() {
        // The 0 ids are replaced by insert; each record takes the current time in milliseconds, so
        // they may share one date.
        val data1 = SpectrumData(
            0,
            Date().time,
            "abc",
            "123",
            "not",
            32,
            1f,
            2f,
            3f,
            "4, 5, 6",
            "11, 12, 13")
        val data2 = SpectrumData(
            0,
            Date().time,
            "def",
            "456",
            "not",
            64,
            2f,
            3f,
            4f,
            "4, 5, 6",
            "21, 22, 23")
        val data3 = SpectrumData(
            0,
            Date().time,
            "ghi",
            "789",
            "yes",
            128,
            3f,
            4f,
            5f,
            "4, 5, 6",
            "31, 32, 33")
        val data4 = SpectrumData(
            0,
            Date().time,
            "jkl",
            "101",
            "yes",
            256,
            4f,
            5f,
            6f,
            "4, 5, 6",
            "41, 42, 43")

        insert(data1)
        insert(data2)
        insert(data3)
        insert(data4)
    }

    companion object {
        const val KEY_ID = "_id"
        const val TABLE_NAME = "spectrum"
        const val DATE = "date"
        const val TITLE = "title"
        const val SENSOR = "sensorId"
        const val IS_SATURATE = "saturate"
        const val INTEGRAL_TIME = "integral_time"
        const val SPECTRUM_X = "spectrumX"
        const val SPECTRUM_Y = "spectrumY"
        const val SPECTRUM_Z = "spectrumZ"
        const val WAVELENGTH = "wavelength"
        const val SPECTRUM_DATA = "spectrum_data"

        /**
         * Run by NobiDBHelper.onCreate; with AUTOINCREMENT, ids start at 1 and are never reused.
         */
        const val CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    DATE + " INTEGER NOT NULL, " +
                    TITLE + " TEXT, " +
                    SENSOR + " TEXT, " +
                    IS_SATURATE + " TEXT, " +
                    INTEGRAL_TIME + " INTEGER, " +
                    SPECTRUM_X + " REAL, " +
                    SPECTRUM_Y + " REAL, " +
                    SPECTRUM_Z + " REAL, " +
                    WAVELENGTH + " TEXT, " +
                    SPECTRUM_DATA + " TEXT" +
                    ")"
    }
}
