/*
 * Drives a screen for browsing, searching, selecting, deleting and exporting stored spectrum
 * records, swapping a list fragment and one of two detail fragments in a single container. Records
 * are loaded through ItemDAO into the in-memory items list, which the list fragment receives and
 * is told to redraw after every change. A nonzero selectedCount puts the options menu into
 * selection mode, where delete, select-all and download act on every flagged record. With no
 * selection, tapping a row opens its detail fragment, and delete or download then act on that one
 * record. Export turns each record into CSV-style text via fileFormatTransform, deriving colour
 * values from its stored spectrum or reflectance data.
 */
package com.landetor.nobisspectrometer

import android.Manifest
import android.app.SearchManager
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.ActivityCompat
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.SearchView
import android.widget.Toast

import com.landetor.nobiscolorimetry.colorimetry.IlluminantData
import com.landetor.nobiscolorimetry.colorimetry.TCSData
import com.landetor.nobisspectrometer.nobisdatabase.ItemDAO
import com.landetor.nobisspectrometer.nobisdatabase.SpectrumData

import java.io.File
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Date
import java.util.Locale

import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Implements the three fragments' listener interfaces, so the fragments call back here for list
 * setup, taps, long presses and view creation.
 */
class RecordActivity : AppCompatActivity(),
        AllRecordFragment.OnFragmentInteractionListener,
        RecordFragment.OnFragmentInteractionListener,
        RecordReflectionFragment.OnFragmentInteractionListener{

    /**
     * Set in onCreate before any transaction; the fragments are later found by the tags
     * "allRecordFragment", "recordFragment" and "recordReflectionFragment".
     */
    private lateinit var manger : FragmentManager

    /**
     * Each fragment is created once and reused, so the same instance is replaced in, removed and
     * plotted on every visit.
     */
    private var allRecordFragment = AllRecordFragment()
    private var recordFragment = RecordFragment()
    private var recordReflectionFragment = RecordReflectionFragment()
    /**
     * Record currently shown in a detail fragment; set on a tap before the fragment is shown, and
     * read when its view is created.
     */
    private var spectrumData : SpectrumData? = null
    private var menuGoBack : MenuItem? = null
    private var menuDelete : MenuItem? =null
    private var menuSelectedAll : MenuItem? = null
    private var menuDownload : MenuItem? = null
    private var menuRecordSearch : SearchView? = null
    /**
     * Index into items of the record opened for detail, used by the detail-view delete and
     * download paths; it points at the right record only while items is unchanged.
     */
    private var itemPosition = 0
    /**
     * Sets which way the next select-all press goes; reset to false whenever menuProcess sees no
     * selection.
     */
    private var _allSelected = false
    /**
     * Number of items whose isSelected flag is set; zero means browsing mode and anything above
     * zero means selection mode.
     */
    private var selectedCount = 0
    /**
     * Shared with allRecordFragment, which is handed this list and told to redraw after each
     * mutation; search results replace its contents.
     */
    private val items = ArrayList<SpectrumData>()
    private lateinit var itemDAO: ItemDAO
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_record)
        manger = supportFragmentManager
        if (savedInstanceState == null) {
            val transaction = manger.beginTransaction()
            // The list fragment is added without a back-stack entry, so it is the base that
            // popBackStack returns to.
            transaction.add(R.id.fragment_container,allRecordFragment,"allRecordFragment")
            transaction.commit()
        } else {
            // After recreation the manager has restored the fragments; the fields are rebound to them.
            allRecordFragment = manger.findFragmentByTag("allRecordFragment") as AllRecordFragment
            recordFragment = manger.findFragmentByTag("recordFragment") as RecordFragment? ?: recordFragment
            recordReflectionFragment = manger.findFragmentByTag("recordReflectionFragment") as RecordReflectionFragment? ?: recordReflectionFragment
        }
        itemDAO = ItemDAO(applicationContext)
        // Starts with every stored record; later searches overwrite this through loadQuery.
        items.addAll(itemDAO.all)
    }
    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_all_record,menu)
        menuDelete = menu.findItem(R.id.record_delete)
        val searchView = menu.findItem(R.id.record_search)
        // menuRecordSearch is assigned before menuProcess runs below, so the search view's
        // visibility at creation follows the current selectedCount.
        menuRecordSearch = searchView.actionView as SearchView
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        menuRecordSearch!!.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        menuRecordSearch!!.setOnQueryTextListener(object: SearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(query: String): Boolean {
                // The text is wrapped in % wildcards for the LIKE selection in loadQuery, so
                // typing "lam" matches any title containing "lam".
                val q = "%$query%"
                loadQuery(q)
                allRecordFragment.onItemChanged(items)
                // Returning false leaves the SearchView to run its own default submit handling as
                // well.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                val q = "%$newText%"
                // The search view is hidden in selection mode and while a detail view is open, so
                // this guard stops text changes then from reloading items and replacing the listed
                // records.
                if(menuRecordSearch!=null && menuRecordSearch!!.visibility == View.VISIBLE) {
                    loadQuery(q)
                    allRecordFragment.onItemChanged(items)
                }
                return false
            }
        })
        menuRecordSearch!!.setOnCloseListener(object: SearchView.OnCloseListener{
            override fun onClose(): Boolean {
                // A lone % matches every non-null title, restoring the full list when the search
                // is closed.
                val q = "%"
                loadQuery(q)
                allRecordFragment.onItemChanged(items)
                return false
            }
        })
        menuGoBack = menu.findItem(R.id.record_back)
        menuSelectedAll = menu.findItem(R.id.record_select_all)
        menuDownload = menu.findItem(R.id.record_download)

        // Called last so the menu items just found pick up the current mode.
        menuProcess()
        return super.onCreateOptionsMenu(menu)
    }
    /**
     * Switches the menu between browsing mode, with back and search shown, and selection mode,
     * with delete, select-all and download shown, based on selectedCount; callers must update
     * selectedCount first. The ?. calls make it do nothing for items not yet inflated, so it can
     * run before onCreateOptionsMenu.
     */
    private fun menuProcess(){
        if (selectedCount == 0) {
            menuGoBack?.setVisible(true)
            menuRecordSearch?.visibility = View.VISIBLE
            menuDelete?.setVisible(false)
            menuSelectedAll?.setVisible(false)
            menuDownload?.setVisible(false)
            // Clearing this makes the next select-all press select everything.
            _allSelected = false
        }
        else{
            menuGoBack?.setVisible(false)
            menuRecordSearch?.visibility = View.INVISIBLE
            menuDelete?.setVisible(true)
            menuSelectedAll?.setVisible(true)
            menuDownload?.setVisible(true)
        }
    }
    /**
     * Replaces items with the rows whose title matches the LIKE pattern; the pattern is bound to
     * the ? placeholder rather than spliced into the selection text. Callers must call
     * onItemChanged afterwards to redraw the list.
     */
    fun loadQuery(title:String){
        val selection = "title like ?"
        val selectionArgs = arrayOf(title)
        val listItem = itemDAO.query(selection,selectionArgs)
        items.clear()
        items.addAll(listItem)
    }
    /**
     * Handles the back, delete, download and select-all actions, choosing behaviour from which
     * fragment is present and whether any items are selected.
     */
    fun onMenuItemClick(item: MenuItem){
        when(item.itemId){
            R.id.record_back->{
                val allRecord = manger.findFragmentByTag("allRecordFragment")
                val record = manger.findFragmentByTag("recordFragment")
                val recordReflection = manger.findFragmentByTag("recordReflectionFragment")
                // On the list, back first collapses an expanded search and finishes the activity
                // only when the search is already iconified.
                if (allRecord!=null && allRecord.isVisible) {
                    if (!menuRecordSearch?.isIconified()!!) {
                        menuRecordSearch?.onActionViewCollapsed()
                    }
                    else
                        finish()
                }
                else if(record!=null){
                    // From a detail view, the fragment is removed and the back-stack entry added
                    // by toRecordFragment is popped, bringing the list back.
                    val transaction = manger.beginTransaction()
                    transaction.remove(recordFragment).commit()
                    manger.popBackStack()
                }
                else if(recordReflection!=null){
                    val transaction = manger.beginTransaction()
                    transaction.remove(recordReflectionFragment).commit()
                    manger.popBackStack()
                }
            }
            R.id.record_delete->{
                val record = manger.findFragmentByTag("recordFragment")
                val recordReflection = manger.findFragmentByTag("recordReflectionFragment")
                // In a detail view, delete acts on the opened record alone, without a confirmation
                // dialog, then returns to the list.
                if(record!=null){
                    val item = items[itemPosition]
                    items.remove(item)
                    itemDAO.delete(item.id)
                    val transaction = manger.beginTransaction()
                    transaction.remove(recordFragment).commit()
                    manger.popBackStack()
                    return
                }
                else if(recordReflection!=null) {
                    val item = items[itemPosition]
                    items.remove(item)
                    itemDAO.delete(item.id)
                    val transaction = manger.beginTransaction()
                    transaction.remove(recordReflectionFragment).commit()
                    manger.popBackStack()
                    return
                }
                // In the list with nothing selected, delete does nothing.
                if(selectedCount == 0)  return
                val alertDialog = AlertDialog.Builder(this)
                val message = getString(R.string.text_record_delete_message)
                alertDialog.setTitle(R.string.text_record_delete_title)
                // The message string is a format pattern filled with the number of selected
                // records.
                alertDialog.setMessage(String.format(message,selectedCount))
                alertDialog.setPositiveButton(android.R.string.yes,object:DialogInterface.OnClickListener{
                    override fun onClick(di: DialogInterface?, i: Int) {
                        // Walks from the end so each removal only shifts elements already visited;
                        // with three items where 0 and 2 are selected, index 2 goes first, then
                        // index 0, and none is skipped.
                        for(p in items.size-1 downTo 0){
                            val item = items[p]
                            if(item.isSelected) {
                                items.remove(item)
                                itemDAO.delete(item.id)
                            }
                        }
                        // Every selected item was just removed, so the count drops to zero and
                        // menuProcess returns the menu to browsing mode.
                        selectedCount = 0
                        allRecordFragment.onItemChanged(items)
                        menuProcess()
                    }
                })
                // The negative button has no listener, so cancelling leaves the selection and the
                // data as they are.
                alertDialog.setNegativeButton(android.R.string.no,null)
                alertDialog.show()
            }
            R.id.record_download ->{
                // Writing the CSV to external storage needs this permission; both branches below
                // request it with code 1001, and onRequestPermissionsResult retries fileDownload
                // once it is granted.
                val permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                if(permissionCheck != PackageManager.PERMISSION_GRANTED){
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                        ActivityCompat.requestPermissions(this,arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),1001)
                    }
                    else
                        ActivityCompat.requestPermissions(this,arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),1001)
                }
                else
                    fileDownload()
            }
            R.id.record_select_all->{
                // The new flag for every item: select all when not all are selected, otherwise
                // clear all.
                val selected = !_allSelected
                for(p in 0 until items.size){
                    val item = items[p]
                    item.isSelected = selected
                    items[p] = item
                }
                // Sets the count directly rather than per item, keeping it equal to the number of
                // flagged items.
                if(selected) selectedCount = items.size
                else selectedCount = 0
                _allSelected = !_allSelected
                menuProcess()
                allRecordFragment.onItemChanged(items)
            }
        }
    }

    /**
     * Exports to a .csv file under the Spectrum Data folder of external storage: in selection mode
     * all selected records go into one file, otherwise the record open in a visible detail
     * fragment is written alone. When none of these cases applies, nothing is written.
     */
    private fun fileDownload() {
        if (selectedCount > 0) {   // some data is selected
            // The name joins the record count with the current time in milliseconds, so three
            // records give size-3-date- followed by that time.
            val fileName = "size-$selectedCount-date-${Date().time}"
            val filePath = Environment.getExternalStorageDirectory().toString() + "/" + "Spectrum Data/$fileName.csv"
            val file = File(filePath)
            file.parentFile.mkdirs()
            // Writing empty text first creates or truncates the file so the appends below start
            // from nothing.
            file.writeText("")
            // Walks backwards, so records appear in the file in reverse list order; each written
            // record is unselected as it goes.
            for (p in items.size - 1 downTo 0) {
                val item = items[p]
                if (item.isSelected) {
                    file.appendText(fileFormatTransform(item))
                    item.isSelected = false
                    items[p] = item
                }
            }
            // Selection is cleared after export, returning the menu to browsing mode.
            selectedCount = 0
            allRecordFragment.onItemChanged(items)
            menuProcess()
            Toast.makeText(applicationContext, "The file has been successfully saved to \"Spectrum Data\" folder", Toast.LENGTH_SHORT).show()
            return
        }
        val record = manger.findFragmentByTag("recordFragment")
        if (record!=null && record.isVisible) {
            val item = items[itemPosition]
            // Single-record files are named from the record's id and its stored datetime value.
            val fileName = "id-${item.id}-date-${item.datetime}"
            val filePath = Environment.getExternalStorageDirectory().toString() + "/" + "Spectrum Data" + "/$fileName.csv"
            val file = File(filePath)
            file.parentFile.mkdirs()
            file.writeText("")
            file.appendText(fileFormatTransform(item))
            Toast.makeText(applicationContext, "The file has been successfully saved to \"Spectrum Data\" folder",Toast.LENGTH_SHORT).show()

            // After a single-record export the detail view is closed, as with delete.
            val transaction = manger.beginTransaction()
            transaction.remove(recordFragment).commit()
            manger.popBackStack()
            return
        }
        val recordReflection = manger.findFragmentByTag("recordReflectionFragment")
        if (recordReflection!=null && recordReflection.isVisible) {
            val item = items[itemPosition]
            val fileName = "id-${item.id}-date-${item.datetime}"
            val filePath = Environment.getExternalStorageDirectory().toString() + "/" + "Spectrum Data" + "/$fileName.csv"
            val file = File(filePath)
            file.parentFile.mkdirs()
            file.writeText("")
            file.appendText(fileFormatTransform(item))
            Toast.makeText(applicationContext, "The file has been successfully saved to \"Spectrum Data\" folder",Toast.LENGTH_SHORT).show()

            val transaction = manger.beginTransaction()
            transaction.remove(recordReflectionFragment).commit()
            manger.popBackStack()
            return
        }
    }

    /**
     * Builds the text block for one record, chosen by storedType: STORED_TYPE_SPECTRUM gives
     * spectrum fields with derived light values, STORED_TYPE_REFLECTION gives reflectance fields
     * with derived colour values, and anything else an empty string. Each block is label-comma-value lines ending in a blank line, so
     * blocks appended one after another stay separated.
     */
    private fun fileFormatTransform(spectrumData: SpectrumData?):String {
        when(spectrumData!!.storedType){
            NobiProfile.STORED_TYPE_SPECTRUM -> {
                var fileString:String
                // Integration time is derived from the stored integralTime by a fixed linear
                // formula and printed with four decimals; integralTime 10 gives (9120 + 160) /
                // 5000 = 1.8560.
                val actualIntegrationTime = String.format("%.4f",(spectrumData.integralTime * 912f + 160f) / 5000f)
                val isSaturate = spectrumData.isSaturate
                val sensor_id = spectrumData.sensorId
                val device_address = spectrumData.bleDeviceAddress
                val filename = spectrumData.title
                val date = SimpleDateFormat("yyyy/MM/dd/HH:mm:ss", Locale.getDefault()).format(spectrumData.datetime)
                val wavelengths = spectrumData.wavelength
                val spectrums = spectrumData.spectrum
                // The stored wavelength and spectrum strings are lists separated by a comma and a
                // space, parsed here into parallel arrays indexed alike.
                val wavelengthArray = spectrumData.wavelength.split(", ".toRegex()).map { it.toShort() }.toShortArray()
                val spectrumArray = spectrumData.spectrum.split(", ".toRegex()).map { it.toFloat() }.toFloatArray()

                val ppfdSpectrum:String
                val lux:String
                val ppfd:String
                val cct:String
                val cri:String
                val x:String
                val y:String
                val z:String
                val xc:String
                val yc:String
                val uc:String
                val vc:String

                // Derived values are computed only when the first wavelength is at or below 400;
                // otherwise every derived field is written as n/a.
                if( wavelengthArray[0] <= 400) {
                    x = spectrumData.spectrumX.toInt().toString()
                    y = spectrumData.spectrumY.toInt().toString()
                    z = spectrumData.spectrumZ.toInt().toString()

                    // Photon flux per wavelength, counted only within 400-700 nm; negative readings are clamped to 0
                    val ppfdArray = FloatArray(spectrumArray.size)
                    var ppfdSum = 0.0
                    for (n in 0 until ppfdArray.size) {
                        // Entries with wavelength 0 are skipped, leaving their PPFD value at 0 and
                        // adding nothing to the sum.
                        if (wavelengthArray[n] != 0.toShort()) {
                            if (spectrumArray[n] < 0) {
                                spectrumArray[n] = 0f
                            }
                            ppfdArray[n] = if (wavelengthArray[n] >= 400 && wavelengthArray[n] <= 700)
                                // A reading of 100 at 500 nm gives 100 × 0.01 × 0.836 × 500 = 418
                                // here and adds 418 × 5 = 2090 to the sum.
                                spectrumArray[n] * 0.01f * 0.836f * wavelengthArray[n]
                            else
                                0f
                            ppfdSum += (ppfdArray[n] * 5).toDouble()
                        }
                    }
                    val ppfdString = Arrays.toString(ppfdArray)
                    // Arrays.toString wraps the list in brackets; the substring drops them,
                    // leaving the same comma-and-space form as the stored strings.
                    ppfdSpectrum = ppfdString.substring(1, ppfdString.length - 1)
                    ppfd = ppfdSum.toInt().toString()
                    // CCT and CRI come from TCSData; CRI gets the spectrum after negative readings
                    // were zeroed in place above.
                    cct = TCSData.calculateCCT(spectrumData.spectrumX, spectrumData.spectrumY, spectrumData.spectrumZ).toInt().toString()
                    cri = TCSData.calculateCRI(spectrumArray, wavelengthArray[0], false).toInt().toString()
                    // LUX is the stored Y value truncated to an integer.
                    lux = spectrumData.spectrumY.toInt().toString()
                    // Chromaticity x and y are X and Y divided by X+Y+Z; X 50, Y 60 and Z 40 give
                    // 0.3333 and 0.4000.
                    val xx = spectrumData.spectrumX / (spectrumData.spectrumX + spectrumData.spectrumY + spectrumData.spectrumZ)
                    val yy = spectrumData.spectrumY / (spectrumData.spectrumX + spectrumData.spectrumY + spectrumData.spectrumZ)

                    // The denominator equals 3 − 2x + 12y, giving CIE 1976 u′ and v′ from x and y;
                    // x 0.3333 and y 0.4 give a denominator of 7.1333, u′ 0.1869 and v′ 0.5047.
                    uc = String.format("%.4f", (4 * xx) / (xx + 15 * yy + 3 * (1 - xx - yy)))
                    vc = String.format("%.4f", (9 * yy) / (xx + 15 * yy + 3 * (1 - xx - yy)))
                    xc = String.format("%.4f", xx)
                    yc = String.format("%.4f", yy)
                } else{
                    ppfdSpectrum = "n/a"
                    cri = "n/a"
                    lux = "n/a"
                    ppfd = "n/a"
                    cct = "n/a"
                    x = "n/a"
                    y = "n/a"
                    z = "n/a"
                    xc = "n/a"
                    yc = "n/a"
                    uc = "n/a"
                    vc = "n/a"
                }

                // Wavelength and spectrum are written exactly as stored; the PPFD spectrum follows
                // the same list form.
                fileString = "File Name, $filename\nDevice address, $device_address\nSensor ID, $sensor_id\nModify Time, $date\nIs Saturate, $isSaturate\nIntegration Time(ms), $actualIntegrationTime\nWavelength, $wavelengths\nSpectrum, $spectrums\n" +
                        "PPFD spectrum, $ppfdSpectrum\nLUX, $lux\nPPFD, $ppfd\nCCT, $cct\nCRI, $cri\nXYZ, $x, $y, $z\nxy, $xc, $yc\nuv, $uc, $vc\n\n"
                return fileString
            }
            NobiProfile.STORED_TYPE_REFLECTION -> {
                var fileString:String
                val actualIntegrationTime = String.format("%.4f",(spectrumData.integralTime * 912f + 160f) / 5000f)
                val isSaturate = spectrumData.isSaturate
                val sensor_id = spectrumData.sensorId
                val device_address = spectrumData.bleDeviceAddress
                val filename = spectrumData.title
                val date = SimpleDateFormat("yyyy/MM/dd/HH:mm:ss", Locale.getDefault()).format(spectrumData.datetime)
                val wavelengths = spectrumData.wavelength

                val wavelengthArray = spectrumData.wavelength.split(", ".toRegex()).map { it.toShort() }.toShortArray()
                // For reflection records, the spectrum field holds the raw sample reading, which
                // is turned into reflectance against the stored white and black correction
                // spectra.
                val reflectionSpectrumArray = spectrumData.spectrum.split(", ".toRegex()).map { it.toFloat() }.toFloatArray()
                val whiteCorrectionArray = spectrumData.whiteCorrectionSpectrum.split(", ".toRegex()).map { it.toFloat() }.toFloatArray()
                val blackCorrectionArray = spectrumData.blackCorrectionSpectrum.split(", ".toRegex()).map { it.toFloat() }.toFloatArray()
                // Passing the white spectrum as its own sample gives 1 wherever white exceeds
                // black and 0 elsewhere; its XYZ below serves as the reference white for L*a*b*.
                val reflectionArray = getReflection(whiteCorrectionArray,whiteCorrectionArray,blackCorrectionArray)
                val reflectance = getReflection(reflectionSpectrumArray,whiteCorrectionArray,blackCorrectionArray)
                val reflectanceString = reflectance.contentToString()
                // Brackets are stripped as in the spectrum case.
                val reflectanceValue = reflectanceString.substring(1,reflectanceString.length-1)

                val spd:String
                val x:String
                val y:String
                val z:String
                val xc:String
                val yc:String
                val uc:String
                val vc:String
                val l_star: String
                val a_star: String
                val b_star: String

                if( wavelengthArray[0] <= 400) {
                    // The relative SPD comes from IlluminantData.multiplyD65 and is written under
                    // the D65 heading; XYZ of the sample and of the reference come from
                    // getXYZFromD65timesReflection.
                    val spdArray = IlluminantData.multiplyD65(reflectance,wavelengthArray[0])
                    val xyzArray = IlluminantData.getXYZFromD65timesReflection(reflectance)
                    val referenceXyz = IlluminantData.getXYZFromD65timesReflection(reflectionArray)
                    val xx = (xyzArray[0].toFloat()) / (xyzArray[0].toFloat() + xyzArray[1].toFloat() + xyzArray[2].toFloat())
                    val yy = (xyzArray[1].toFloat()) / (xyzArray[0].toFloat() + xyzArray[1].toFloat() + xyzArray[2].toFloat())
                    // The sample XYZ is measured against the reference XYZ as white point, so a
                    // sample equal to the reference gives L* 100 and a* = b* = 0.
                    val lab = xyzToLab(xyzArray[0].toFloat(),xyzArray[1].toFloat(),xyzArray[2].toFloat(),referenceXyz[0].toFloat(),referenceXyz[1].toFloat(),referenceXyz[2].toFloat())

                    spd = Arrays.toString(spdArray).substring(1, Arrays.toString(spdArray).length - 1)
                    uc = String.format("%.4f", (4 * xx) / (xx + 15 * yy + 3 * (1 - xx - yy)))
                    vc = String.format("%.4f", (9 * yy) / (xx + 15 * yy + 3 * (1 - xx - yy)))
                    x = String.format("%d", xyzArray[0].toInt())
                    y = String.format("%d", xyzArray[1].toInt())
                    z = String.format("%d", xyzArray[2].toInt())
                    xc = String.format("%.4f", xx)
                    yc = String.format("%.4f", yy)
                    // L* is rounded to the nearest integer, while a* and b* keep four decimals and
                    // X, Y and Z are truncated.
                    l_star = String.format("%d",lab[0].roundToInt())
                    a_star = String.format("%.4f",lab[1])
                    b_star = String.format("%.4f",lab[2])
                } else{
                    spd = "n/a"
                    x = "n/a"
                    y = "n/a"
                    z = "n/a"
                    xc = "n/a"
                    yc = "n/a"
                    uc = "n/a"
                    vc = "n/a"
                    l_star = "n/a"
                    a_star = "n/a"
                    b_star = "n/a"
                }

                fileString = "File Name, $filename\nDevice address, $device_address\nSensor ID, $sensor_id\nModify Time, $date\nIs Saturate, $isSaturate\nIntegration Time(ms), $actualIntegrationTime\nWavelength, $wavelengths\nReflectance, $reflectanceValue\n" +
                        "Relative SPD under D65 illuminant, $spd\nXYZ, $x, $y, $z\nxy, $xc, $yc\nuv, $uc, $vc\n" +
                        "L*a*b*, $l_star, $a_star, $b_star\n\n"
                return fileString

            }
            else ->{
                // Records of any other stored type add nothing to an export.
                return ""
            }
        }
    }

    /**
     * Called by the list fragment to obtain the shared items list and this activity as its
     * callback.
     */
    override fun initInteraction() {
        allRecordFragment.readAllRecord(items,this)
    }

    /**
     * A tap toggles selection while in selection mode and otherwise opens the record's detail
     * fragment; spectrumData is set before the transaction is committed so the fragment's
     * view-created callback finds it.
     */
    override fun onFragmentInteraction(position: Int) {
        val item = items[position]
        if(selectedCount > 0){
            processList(item)
            allRecordFragment.onItemChanged(items)
        }
        else {
            spectrumData = item
            toRecordFragment(item.storedType)
            // Remembered so delete and download in the detail view act on this record.
            itemPosition = position
            menuDelete?.setVisible(true)
            menuDownload?.setVisible(true)
            // Hiding the search first means the onQueryTextChange guard skips reloading if
            // collapsing it clears the query.
            menuRecordSearch?.visibility = View.INVISIBLE
            if (!menuRecordSearch?.isIconified()!!) {
                menuRecordSearch?.onActionViewCollapsed()
            }
        }
    }

    /**
     * The list fragment triggers this to bring the menu in line with selectedCount.
     */
    override fun onAllRecordInteraction(position: Int) {
        menuProcess()
    }
    /**
     * A long press toggles the item's selection, entering selection mode when it is the first one;
     * the search is hidden and collapsed so the menu shows only the selection actions.
     */
    override fun onItemLongClickInteraction(position: Int) {
        val item = items[position]
        processList(item)
        items[position] = item
        allRecordFragment.onItemChanged(items)
        menuRecordSearch?.visibility = View.INVISIBLE
        if (!menuRecordSearch?.isIconified()!!) {
            menuRecordSearch?.onActionViewCollapsed()
        }
    }

    /**
     * Plotting runs once the detail fragment reports its view is created; nothing is plotted if no
     * record has been opened.
     */
    override fun onRecordFragmentViewCreated() {
        spectrumData?.let { recordFragment.plotAll(it) }
    }

    override fun onRecordReflectionFragmentViewCreated() {
        spectrumData?.let { recordReflectionFragment.plotAll(it) }
    }

    /**
     * Computes reflectance per index as (sample − black) / (white − black), clamped to 0..1;
     * sample 600, black 100 and white 1100 give 0.5. A zero white with a nonzero sample gives 1,
     * and white not above black gives 0, so the division never uses a zero or negative
     * denominator. Both correction arrays must be at least as long as the sample.
     */
    private fun getReflection(spectrumAr: FloatArray, whiteCorrectionSpectrumAr: FloatArray, blackCorrectionSpectrumAr: FloatArray):FloatArray{
        val reflection = FloatArray(spectrumAr.size)
        for (n in 0 until spectrumAr.size) {
            reflection[n] = if (whiteCorrectionSpectrumAr[n] == 0f && spectrumAr[n] != 0f) {
                1f
            } else {
                val diff = whiteCorrectionSpectrumAr[n] - blackCorrectionSpectrumAr[n]
                if (diff <= 0) {
                    0f
                } else {
                    (spectrumAr[n] - blackCorrectionSpectrumAr[n])/(whiteCorrectionSpectrumAr[n] - blackCorrectionSpectrumAr[n])
                }
            }
            if (reflection[n] > 1) {
                reflection[n] = 1f
            } else if (reflection[n] < 0) {
                reflection[n] = 0f
            }
        }
        return reflection
    }

    /**
     * Applies the L*a*b* formulas with (xN, yN, zN) as reference white; Y/Yn 0.5 gives f 0.7937
     * and L* 116 × 0.7937 − 16 = 76.07. A zero reference component makes its ratio infinite or
     * NaN.
     */
    private fun xyzToLab(xL:Float,yL:Float,zL:Float,xN:Float,yN:Float,zN:Float):FloatArray{
        val Lstar = 116*valueTransform(yL/yN)-16
        val astar = 500*(valueTransform(xL/xN)-valueTransform(yL/yN))
        val bstar = 200*(valueTransform(yL/yN)-valueTransform(zL/zN))
        return floatArrayOf(Lstar,astar,bstar)
    }
    /**
     * Piecewise: the cube root above 0.00885645, about (6/29)³, otherwise the straight line
     * (29/6)² / 3 × t + 4/29; t 0 gives 4/29, about 0.1379.
     */
    private fun valueTransform(t:Float):Float{
        return if(t>0.00885645)
            t.toDouble().pow((1f/3).toDouble()).toFloat()
        else
            (1f/3)*(29f/6).toDouble().pow(2.0).toFloat()*t+4f/29
    }

    /**
     * Flips one record's selection and moves selectedCount by one to match, keeping the count
     * equal to the number of flagged items, then refreshes the menu mode.
     */
    private fun processList(spectrumData: SpectrumData){
        spectrumData.isSelected = !spectrumData.isSelected
        selectedCount = if(spectrumData.isSelected) selectedCount+1 else selectedCount-1
        menuProcess()
    }

    // Stored type 0 : spectrum record
    // Stored type 1 : reflection record
    private fun toRecordFragment(mode:Int){
        // The detail fragment replaces the list and the transaction goes on the back stack, so
        // popBackStack in the back, delete and download paths restores the list.
        val transaction = manger.beginTransaction()
        when(mode){
            NobiProfile.STORED_TYPE_SPECTRUM -> {
                transaction.replace(R.id.fragment_container,recordFragment,"recordFragment")
            }
            NobiProfile.STORED_TYPE_REFLECTION -> {
                transaction.replace(R.id.fragment_container,recordReflectionFragment,"recordReflectionFragment")
            }
        }
        transaction.addToBackStack(null).commit()
    }

    /**
     * The hardware back key finishes the activity only when the list is visible; super.onKeyUp
     * still runs in every case.
     */
    public override fun onKeyUp(keycode: Int, event: KeyEvent?): Boolean {
        if (keycode == KeyEvent.KEYCODE_BACK) {
            val allRecord = manger.findFragmentByTag("allRecordFragment")
            if (allRecord != null && allRecord.isVisible) {
                finish()
            }
        }
        return super.onKeyUp(keycode,event)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when(requestCode){
            1001 -> {
                // Code 1001 matches the request made by the download action; a grant retries the
                // export, and a refusal only shows a toast.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)){
                    fileDownload()
                } else {
                    Toast.makeText(applicationContext,"Download Failed",Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
