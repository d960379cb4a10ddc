/*
 * Stores and reads spectrum records in one SQLite table, one SpectrumData object per row. Each
 * instance opens a writable database through NobiDBHelper when it is built. insert and update turn
 * an object into ContentValues with itemToContentValues, and every read turns cursor rows back
 * into objects with getRecord. getRecord reads columns by position, so it depends on the column
 * order in CREATE_TABLE. The list reads return rows in the reverse of the cursor's order, and
 * close ends the handle, so no other method should run on the instance after it.
 */
package com.landetor.nobisspectrometer.nobisdatabase

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import java.util.Date

class ItemDAO(context: Context) {

    /**
     * Opened once per DAO and held until close; getting the writable handle is also when the
     * helper creates or upgrades the table.
     */
    private val db: SQLiteDatabase = NobiDBHelper.getDatabase(context)

    companion object {
        // Table name
        const val TABLE_NAME = "spectrum"
        // Table columns
        const val KEY_ID = "_id"
        const val STORED_TYPE = "stored_type"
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
        const val BLE_DEVICE_ADDRESS = "bleDeviceAddress"
        const val WHITE_CORRECTION_SPECTRUM = "whiteCorrectionSpectrum"
        const val BLACK_CORRECTION_SPECTRUM = "blackCorrectionSpectrum"

        // CREATE TABLE SQL
        const val CREATE_TABLE = "CREATE TABLE $TABLE_NAME (" +
                "$KEY_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "$STORED_TYPE INTEGER NOT NULL, " +
                "$DATE INTEGER NOT NULL, " +
                "$TITLE TEXT, " +
                "$SENSOR TEXT, " +
                "$IS_SATURATE TEXT, " +
                "$INTEGRAL_TIME INTEGER, " +
                "$SPECTRUM_X REAL, " +
                "$SPECTRUM_Y REAL, " +
                "$SPECTRUM_Z REAL, " +
                "$WAVELENGTH TEXT, " +
                "$SPECTRUM_DATA TEXT, " +
                "$BLE_DEVICE_ADDRESS TEXT, " +
                "$WHITE_CORRECTION_SPECTRUM TEXT, " +
                "$BLACK_CORRECTION_SPECTRUM TEXT)"
    }

    // Insert item
    fun insert(spectrumData: SpectrumData): SpectrumData {
        val cv = ContentValues()
        itemToContentValues(spectrumData, cv)
        // db.insert returns the new row id, or -1 if the insert fails; that value is written into
        // the passed object, and the same instance is returned.
        spectrumData.id = db.insert(TABLE_NAME, null, cv)
        return spectrumData
    }

    // Update item
    fun update(spectrumData: SpectrumData): Boolean {
        val cv = ContentValues()
        itemToContentValues(spectrumData, cv)
        // Matches only the row whose primary key equals the object's id; an object that was never
        // inserted keeps id 0, which matches no autoincrement key, so the call returns false.
        val where: String = KEY_ID + " = " + spectrumData.id
        return db.update(TABLE_NAME, cv, where, null) > 0
    }

    // Delete item
    fun delete(id: Long): Boolean {
        val where: String = KEY_ID + " = " + id
        // Returns false when no row had that id.
        return db.delete(TABLE_NAME, where, null) > 0
    }

    // Get single item
    operator fun get(id: Long): SpectrumData? {
        val where: String = KEY_ID + " = " + id
        var record: SpectrumData? = null
        // Null columns select every column in table order, which getRecord relies on; record stays
        // null when no row matches.
        val cursor: Cursor = db.query(TABLE_NAME, null, where, null, null, null, null)
        if (cursor.moveToFirst()) {
            record = getRecord(cursor)
        }
        cursor.close()
        return record
    }

    // Get all items
    val all: ArrayList<SpectrumData>
        get() {
            val result = ArrayList<SpectrumData>()
            // No ORDER BY is given, so rows arrive in SQLite's order; reversing turns rows read as
            // ids 1, 2, 3 into 3, 2, 1. Each access to this property runs the query again and
            // builds a new list.
            val cursor: Cursor = db.query(TABLE_NAME, null, null, null, null, null, null, null)
            while (cursor.moveToNext()) {
                result.add(getRecord(cursor))
            }
            cursor.close()
            result.reverse()
            return result
        }

    fun getCount(): Int {
        var result = 0
        val cursor: Cursor = db.rawQuery("SELECT COUNT(*) FROM $TABLE_NAME", null)
        // COUNT(*) yields exactly one row, so the 0 default is kept only if the cursor has none.
        if (cursor.moveToNext()) {
            result = cursor.getInt(0)
        }
        cursor.close()
        return result
    }

    /**
     * selection uses ? placeholders filled from selectionArgs in order, for example "stored_type =
     * ?" with arrayOf("1"); results are reversed the same way as in all.
     */
    fun query(selection: String, selectionArgs: Array<String>): ArrayList<SpectrumData> {
        val result = ArrayList<SpectrumData>()
        val cursor: Cursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, null, null)
        while (cursor.moveToNext()) {
            result.add(getRecord(cursor))
        }
        cursor.close()
        result.reverse()
        return result
    }

    // SpectrumData to ContentValues
    private fun itemToContentValues(item: SpectrumData, cv: ContentValues) {
        // Values are put by column name, so their order here does not matter, unlike in getRecord;
        // the id is left out, so insert lets SQLite assign it and update never changes the key.
        cv.put(STORED_TYPE, item.storedType)
        cv.put(DATE, item.datetime)
        cv.put(TITLE, item.title)
        cv.put(SENSOR, item.sensorId)
        cv.put(IS_SATURATE, item.isSaturate)
        cv.put(INTEGRAL_TIME, item.integralTime)
        cv.put(SPECTRUM_X, item.spectrumX)
        cv.put(SPECTRUM_Y, item.spectrumY)
        cv.put(SPECTRUM_Z, item.spectrumZ)
        cv.put(WAVELENGTH, item.wavelength)
        cv.put(SPECTRUM_DATA, item.spectrum)
        cv.put(BLE_DEVICE_ADDRESS, item.bleDeviceAddress)
        cv.put(WHITE_CORRECTION_SPECTRUM, item.whiteCorrectionSpectrum)
        cv.put(BLACK_CORRECTION_SPECTRUM, item.blackCorrectionSpectrum)
    }

    // Convert one row data to SpectrumData
    private fun getRecord(cursor: Cursor): SpectrumData {
        val data = SpectrumData()
        // Each index is the column's position in CREATE_TABLE; a schema change that shifts columns
        // would put values into the wrong fields without any error.
        data.id = cursor.getLong(0)
        data.storedType = cursor.getInt(1)
        data.datetime = cursor.getLong(2)
        data.title = cursor.getString(3)
        data.sensorId = cursor.getString(4)
        data.isSaturate = cursor.getString(5)
        data.integralTime = cursor.getInt(6)
        data.spectrumX = cursor.getFloat(7)
        data.spectrumY = cursor.getFloat(8)
        data.spectrumZ = cursor.getFloat(9)
        data.wavelength = cursor.getString(10)
        data.spectrum = cursor.getString(11)
        data.bleDeviceAddress = cursor.getString(12)
        data.whiteCorrectionSpectrum = cursor.getString(13)
        data.blackCorrectionSpectrum = cursor.getString(14)
        return data
    }

    // SQLiteDatabase close
    fun close() {
        // Closes the handle opened in the constructor; later queries through this DAO fail with an
        // exception because the database is closed.
        db.close()
    }

    // Create test sample data
    fun createSampleData() {
        // Builds four rows with id 0 and the current time, two with storedType 0 and two with
        // storedType 1; insert replaces each id with the one SQLite assigns, and every call adds
        // four more rows.
        val data1 = SpectrumData(0, 0, Date().time, "abc", "123", "not", 32, 1.0f, 2.0f, 3.0f,
            "4, 5, 6", "11, 12, 13", "a1", "0 0 0", "0 0 0")
        val data2 = SpectrumData(0, 0, Date().time, "def", "456", "not", 64, 2.0f, 3.0f, 4.0f,
            "4, 5, 6", "21, 22, 23", "a2", "0 0 0", "0 0 0")
        val data3 = SpectrumData(0, 1, Date().time, "ghi", "789", "yes", 128, 3.0f, 4.0f, 5.0f,
            "4, 5, 6", "31, 32, 33", "a3", "0 0 0", "0 0 0")
        val data4 = SpectrumData(0, 1, Date().time, "jkl", "101", "yes", 256, 4.0f, 5.0f, 6.0f,
            "4, 5, 6", "41, 42, 43", "a4", "0 0 0", "0 0 0")
        // Insert test data
        insert(data1)
        insert(data2)
        insert(data3)
        insert(data4)
    }
}
