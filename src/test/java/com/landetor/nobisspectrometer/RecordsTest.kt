/*
 * Tests of RecordActivity over two records written straight into ItemDAO before the screen opens.
 * One is a 2700 K Planckian spectrum stored as a spectrum, the other a step reflectance stored as
 * a reflection with flat white and black corrections. @Before opens the records screen from the
 * main screen's drawer and builds its options menu into a MenuBuilder, so tests press menu items
 * through performIdentifierAction. Rows are produced and clicked through the adapter and the
 * list's listeners. The tests cover listing, opening and going back, recreating the screen,
 * searching, and selecting, exporting and deleting.
 */
package com.landetor.nobisspectrometer

import android.Manifest
import android.os.Environment
import android.support.v7.view.menu.MenuBuilder
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import com.landetor.nobiscolorimetry.ciediagrams.CIELab
import com.landetor.nobisspectrometer.nobisdatabase.ItemDAO
import com.landetor.nobisspectrometer.nobisdatabase.SpectrumData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.math.exp
import kotlin.math.pow

/**
 * The records screen, opened from the main screen's drawer, over a spectrum record and a
 * reflection record.
 */
@RunWith(RobolectricTestRunner::class)
class RecordsTest {
    private lateinit var main: MainActivity
    private lateinit var records: RecordActivity
    private val menu by lazy { MenuBuilder(records) }
    private val list get() = records.findViewById<ListView>(R.id.list_all_record)
    /**
     * 135 wavelengths from 400 to 1070 nm in 5 nm steps.
     */
    private val wavelengths = (0 until 135).map { 400 + 5 * it }

    /**
     * Fills a SpectrumData the way a saved measurement looks, with wavelengths and values kept as
     * ", "-joined strings.
     */
    private fun record(type: Int, title: String, spectrum: List<Float>) = SpectrumData().apply {
        storedType = type
        this.title = title
        datetime = 1_700_000_000_000L
        sensorId = "4E-53-50-33-32"
        bleDeviceAddress = "C0:FF:EE:00:32:01"
        integralTime = 100
        wavelength = wavelengths.joinToString(", ")
        this.spectrum = spectrum.joinToString(", ")
        // X, Y, Z as the spectrometer gives them with a spectrum.
        val xyz = com.landetor.nobiscolorimetry.colorimetry.CMF.degree2CMF.map { row ->
            wavelengths.indices.sumOf { i -> ((wavelengths[i] - 360) / 5).let { if (it in row.indices) spectrum[i] * row[it] else 0.0 } }.toFloat() }
        spectrumX = xyz[0]; spectrumY = xyz[1]; spectrumZ = xyz[2]
        if (type == NobiProfile.STORED_TYPE_REFLECTION) {
            // With white 1000 and black 10 everywhere, the reflection record's values map to
            // reflectance through those two levels.
            whiteCorrectionSpectrum = List(135) { 1000f }.joinToString(", ")
            blackCorrectionSpectrum = List(135) { 10f }.joinToString(", ")
        }
    }

    @Before
    fun openRecords() {
        // Planck's law at 2700 K, with the wavelength in metres and 1.438777e-2 as the second
        // radiation constant.
        val planck = wavelengths.map { l -> (1e-25 / ((l * 1e-9).pow(5) * (exp(1.438777e-2 / (l * 1e-9 * 2700)) - 1))).toFloat() }
        val dao = ItemDAO(RuntimeEnvironment.getApplication())
        dao.insert(record(NobiProfile.STORED_TYPE_SPECTRUM, "Desk lamp", planck))
        // Against black 10 and white 1000, (59.5 − 10) / 990 = 0.05 and (802 − 10) / 990 = 0.8,
        // the reflectances the listing test describes.
        dao.insert(record(NobiProfile.STORED_TYPE_REFLECTION, "Red paper", wavelengths.map { if (it < 600) 59.5f else 802f }))
        Host.startService()
        main = Host.launch(MainActivity::class.java)
        main.findViewById<android.support.design.widget.NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_database, 0)
        records = Host.open(main, RecordActivity::class.java)
        Host.settle(100)
        // The options menu, as the action bar builds it.
        records.onCreateOptionsMenu(menu)
    }

    private fun tap(id: Int) {
        menu.performIdentifierAction(id, 0)
        Host.settle(50)
    }

    /**
     * Builds a fresh row view through the adapter, without a view to reuse.
     */
    private fun row(position: Int) = list.adapter.getView(position, null, list)
    private fun open(position: Int) {
        list.performItemClick(row(position), position, 0)
        Host.settle(100)
    }
    /**
     * Calls the long-click listener directly and returns its Boolean.
     */
    private fun longPress(position: Int) = list.onItemLongClickListener.onItemLongClick(list, row(position), position, 0)

    /**
     * Titles in adapter order, which is the order of the rows on screen.
     */
    private fun rowTitles() = (0 until list.adapter.count).map { (list.adapter.getItem(it) as SpectrumData).title }

    @Test
    fun listOpenEachRecordAndGoBack() {
        // Newest first.
        assertEquals(listOf("Red paper", "Desk lamp"), rowTitles())
        open(1)
        val cct = records.findViewById<TextView>(R.id.text_record_cct_value).text.toString().toDouble()
        assertEquals(2700.0, cct, 100.0)
        assertEquals(100.0, records.findViewById<TextView>(R.id.text_record_cri_value).text.toString().toDouble(), 1.0)
        tap(R.id.record_back)
        assertNotNull(list)
        open(0)
        val lab = records.findViewById<CIELab>(R.id.record_reflectance_cieLab).lab
        // Reflectance 0.05 below 600 nm and 0.8 above: clearly red-yellow.
        assertTrue(lab[1] > 10 && lab[2] > 10)
        // The first back leaves the detail view; the second, now on the list, finishes the
        // activity.
        tap(R.id.record_back)
        tap(R.id.record_back)
        assertTrue(records.isFinishing)
        Host.returnResult(main, records)
        assertFalse(main.isFinishing)
    }

    @Test
    fun aRecreatedScreenShowsItsListOnce() {
        records = Host.recreate(records)
        Host.settle(100)
        // Exactly one list fragment after recreation, and it must still answer a long press.
        assertEquals(1, records.supportFragmentManager.fragments.count { it is AllRecordFragment })
        longPress(1)
        assertTrue((list.adapter.getItem(1) as SpectrumData).isSelected)
    }

    @Test
    fun searchNarrowsTheListAndClosingRestoresIt() {
        val search = menu.findItem(R.id.record_search).actionView as SearchView
        search.isIconified = false
        // Submits the query, which must keep only the matching title.
        search.setQuery("lamp", true)
        Host.settle(50)
        assertEquals(listOf("Desk lamp"), rowTitles())
        // Back while searching closes the search and brings both rows back.
        tap(R.id.record_back)
        assertEquals(2, list.adapter.count)
    }

    @Test
    fun selectAllDeleteAndExport() {
        // The export writes under external storage, so the permission is granted first; exactly
        // one file is expected in the folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val folder = File(Environment.getExternalStorageDirectory(), "Spectrum Data")
        open(0)
        val lab = records.findViewById<CIELab>(R.id.record_reflectance_cieLab).lab
        tap(R.id.record_back)
        longPress(0)
        assertTrue((list.adapter.getItem(0) as SpectrumData).isSelected)
        tap(R.id.record_select_all)
        assertTrue((0 until 2).all { (list.adapter.getItem(it) as SpectrumData).isSelected })
        tap(R.id.record_download)
        val csv = folder.listFiles()!!.single().readText()
        assertTrue(csv.contains("File Name, Desk lamp") && csv.contains("File Name, Red paper"))
        // The file's L*a*b* of the reflection record is the one its screen shows.
        val fileLab = csv.lines().first { it.startsWith("L*a*b*") }.split(", ").drop(1).map { it.toFloat() }
        // L* is compared with the screen's value rounded, while a* and b* may differ by 0.01.
        assertEquals(Math.round(lab[0]).toFloat(), fileLab[0], 0F)
        assertEquals(lab[1], fileLab[1], 0.01F)
        assertEquals(lab[2], fileLab[2], 0.01F)

        // The deletion leaves "Desk lamp", so at delete time only position 0 is selected.
        longPress(0)
        tap(R.id.record_delete)
        User.confirm()
        assertEquals(listOf("Desk lamp"), rowTitles())
        assertEquals(listOf("Desk lamp"), ItemDAO(records).all.map { it.title })
    }
}
