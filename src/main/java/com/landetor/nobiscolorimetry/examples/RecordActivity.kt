/*
 * Hosts the list of stored spectrum records and a detail view, swapping two fragments in one
 * container and answering their listener callbacks. Records are loaded once from ItemDAO into
 * items, whose indices are the positions the fragments report back. Selection lives on each
 * record's isSelected flag, with selectedCount tracking how many are set, and menuProcess shows or
 * hides action items from that count. Delete and download act on the selected records, or on the
 * one at itemPosition when the detail fragment is showing. Download first needs storage write
 * permission, and the permission result calls fileDownload again.
 */
package com.landetor.nobiscolorimetry.examples

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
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
import android.widget.Toast

import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.landetor.nobiscolorimetry.R
import com.landetor.nobiscolorimetry.nobisdatabase.ItemDAO
import com.landetor.nobiscolorimetry.nobisdatabase.SpectrumData

import java.io.File
import java.util.ArrayList
import java.util.Date

class RecordActivity : AppCompatActivity(), AllRecordFragment.OnFragmentInteractionListener,
    RecordFragment.OnFragmentInteractionListener {

  /**
   * Each fragment is created once and reused for every transaction, so the same recordFragment
   * instance is removed and replaced repeatedly.
   */
  private var allRecordFragment = AllRecordFragment()
  private var recordFragment = RecordFragment()
  private var menuRecordSearch: MenuItem? = null
  private var menuDelete: MenuItem? = null
  private var menuGoBack: MenuItem? = null
  private var menuSelectedAll: MenuItem? = null
  private var menuDownload: MenuItem? = null
  private lateinit var manger : FragmentManager
  private lateinit var itemDAO: ItemDAO
  /**
   * In-memory copy of the stored rows; deletions remove from both this list and the DAO so the two
   * stay aligned.
   */
  private val items = ArrayList<SpectrumData>()
  /**
   * Number of records in items with isSelected set; zero means the screen is in browse mode rather
   * than selection mode.
   */
  private var selectedCount = 0
  /**
   * Index into items of the record opened in the detail view, used by the detail-mode delete and
   * download.
   */
  private var itemPosition: Int = 0
  /**
   * Record waiting to be plotted; the chart is only drawn once RecordFragment reports its view
   * exists.
   */
  private var spectrumData: SpectrumData? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_record)
    manger = supportFragmentManager
    if (savedInstanceState == null) {
      val transaction = manger.beginTransaction()
      transaction.add(R.id.fragment_container, allRecordFragment, "allRecordFragment")
      transaction.commit()
    } else {
      // After recreation the manager has restored the fragments; the fields are rebound to them.
      allRecordFragment = manger.findFragmentByTag("allRecordFragment") as AllRecordFragment
      recordFragment = manger.findFragmentByTag("recordFragment") as RecordFragment? ?: recordFragment
    }

    itemDAO = ItemDAO(this.applicationContext)
    items.addAll(itemDAO.all)
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    // Inflate the menu; this adds items to the action bar if it is present.
    menuInflater.inflate(R.menu.menu_all_record, menu)
    menuDelete = menu.findItem(R.id.record_delete)
    menuRecordSearch = menu.findItem(R.id.record_search)
    menuGoBack = menu.findItem(R.id.record_back)
    menuSelectedAll = menu.findItem(R.id.record_select_all)
    menuDownload = menu.findItem(R.id.record_download)

    menuProcess()
    return super.onCreateOptionsMenu(menu)
  }

  /**
   * With no selection only the back item is visible; with any selection back is hidden and delete,
   * select-all and download appear. Search is hidden in both cases.
   */
  private fun menuProcess() {
    if (selectedCount == 0) {
      menuGoBack?.isVisible = true
      menuRecordSearch?.isVisible = false
      menuDelete?.isVisible = false
      menuSelectedAll?.isVisible = false
      menuDownload?.isVisible = false
    }
    else {
      menuGoBack?.isVisible = false
      menuRecordSearch?.isVisible = false
      menuDelete?.isVisible = true
      menuSelectedAll?.isVisible = true
      menuDownload?.isVisible = true
    }
  }

  fun onMenuItemClick(item: MenuItem) {
    when (item.itemId) {
      R.id.record_search -> {
      }

      R.id.record_delete -> {
        // A found detail fragment means one record is open: it is deleted directly, without a
        // dialog, and the back stack is popped to return to the list.
        if (manger.findFragmentByTag("recordFragment") != null) {
          val data = items[itemPosition]
          items.remove(data)
          itemDAO.delete(data.id)
          val transaction = manger.beginTransaction()
          transaction.remove(recordFragment).commit()
          manger.popBackStack()
        }
        else {
          if (selectedCount == 0) return

          val builder = AlertDialog.Builder(this@RecordActivity)
          val text = getString(R.string.text_record_delete_message)
          builder.setTitle(R.string.text_record_delete_title)
          builder.setMessage(text.format(selectedCount))
          builder.setPositiveButton(android.R.string.yes) { dialog, which ->
            for (i in items.size-1 downTo 0) {
              val data = items[i]
              if (data.isSelected) {
                items.remove(data)
                itemDAO.delete(data.id)
              }
            }
            // Every selected record was removed, so the count drops to zero and the menu returns
            // to browse mode.
            selectedCount = 0
            allRecordFragment.onItemChanged(items)
            menuProcess()
          }
          builder.setNegativeButton(android.R.string.no, null)
          builder.show()
        }
      }

      R.id.record_back -> {
        var fragment = manger.findFragmentByTag("allRecordFragment")

        // Back from the list closes the activity; back from the detail view only returns to the
        // list.
        if (fragment != null && fragment.isVisible) {
          finish()
        }
        else {
          fragment = manger.findFragmentByTag("recordFragment")
          if (fragment != null) {
            val transaction = manger.beginTransaction()
            transaction.remove(recordFragment).commit()
            manger.popBackStack()
          }
        }
      }

      R.id.record_select_all -> {
        for (i in 0 until items.size) {
          val data = items[i]
          data.isSelected = true
          items[i] = data
        }
        // Taking the full size is correct even if some records were already selected, since all
        // are now selected.
        selectedCount = items.size
        allRecordFragment.onItemChanged(items)
      }

      R.id.record_download -> {
        when {
          // Both rationale branches make the same request; the outcome arrives in
          // onRequestPermissionsResult under REQUEST_SAMPLE_STORAGE.
          ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
          ) != PackageManager.PERMISSION_GRANTED -> {
            when {
              ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
              ) -> {
                ActivityCompat.requestPermissions(
                  this,
                  arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                  REQUEST_SAMPLE_STORAGE
                )
              }

              else -> ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                REQUEST_SAMPLE_STORAGE
              )
            }
          }
          else ->
            fileDownload()
        }
      }
    }
  }

  /**
   * Writes one CSV under external storage, either with every selected record or with the single
   * record open in the detail view.
   */
  private fun fileDownload() {
    if (selectedCount > 0) {
      // For example three selected records give "size-3-date-" followed by the current epoch
      // milliseconds, plus ".csv".
      val filename =
        "size-${selectedCount.toString()}-date-${Date().time.toString()}"
      val file = File(
        Environment.getExternalStorageDirectory(),
        "data/G&N/Spectrum Data/$filename.csv"
      )
      file.parentFile.mkdirs()
      // Builds a run of 119 commas that is placed in the header between the Wavelength and
      // Spectrum labels.
      var wavelength = ""
      for (i in 0 until 119) {
        wavelength += ","
      }

      file.writeText("Id, Date, Saturate, Integral Time, X, Y, Z, Wavelength, ${wavelength}, Spectrum\n")
      // Exported records are also deselected, which is why selectedCount can be reset to zero
      // afterwards.
      var i = items.size -1
      while (i >= 0) {
        val data = items[i]
        if (data.isSelected) {
          val x = data.spectrumX.toString()
          val y = data.spectrumY.toString()
          val z = data.spectrumZ.toString()
          val time = data.integralTime.toString()
          val saturate = data.isSaturate
          val date = data.datetime.toString()
          val wavelengthItem = data.wavelength
          val spectrumItem = data.spectrum
          // wavelength and spectrum are comma-separated strings, so each spreads across many
          // columns of the row.
          file.appendText("${data.id}, $date, $saturate, $time, $x, $y, $z, $wavelengthItem, $spectrumItem\n")

          data.isSelected = false
          items[i] = data
        }
        --i
      }

      selectedCount = 0
      allRecordFragment.onItemChanged(items)
      menuProcess()
      Toast.makeText(applicationContext, "Download Success", Toast.LENGTH_SHORT).show()
    } else {
      // With nothing selected, only a visible detail view produces a file; otherwise the call does
      // nothing.
      val fragment = manger.findFragmentByTag("recordFragment")

      if (fragment != null && fragment.isVisible) {
        val data = items[itemPosition]
        val filename = "id-${data.id.toString()}-date-${data.datetime.toString()}"
        val x = data.spectrumX.toString()
        val y = data.spectrumY.toString()
        val z = data.spectrumZ.toString()
        val time = data.integralTime.toString()
        val saturate = data.isSaturate
        val date = data.datetime.toString()
        val wavelength = data.wavelength
        val spectrum = data.spectrum
        val id = data.id
        var csvSet = "Id, Date, Saturate, Integral Time, X, Y, Z, Wavelength, "
        for (i in 0 until 119) {
          csvSet += ","
        }
        csvSet += ", Spectrum\n"
        csvSet += " $id, $date, $saturate, $time, $x, $y, $z, $wavelength, $spectrum"
        val file = File(
          Environment.getExternalStorageDirectory(),
          "data/G&N/Spectrum Data/$filename.csv"
        )
        file.parentFile.mkdirs()
        file.writeText(csvSet)
        Toast.makeText(applicationContext, "Download Success", Toast.LENGTH_SHORT).show()

        // After the single-record export the detail view is closed and the list shown again.
        val transaction = manger.beginTransaction()
        transaction.remove(recordFragment).commit()
        manger.popBackStack()
      }
    }
  }

  override fun onFragmentInteraction(uri: Uri) {

  }

  /**
   * The list fragment asks for its data here and receives the shared items list.
   */
  override fun initInteraction() {
    allRecordFragment.readAllRecord(items, this)
  }

  /**
   * In selection mode a tap toggles the record; otherwise it opens the detail view and remembers
   * the position for later delete or download.
   */
  override fun onFragmentInteraction(position: Int) {
    val data = items[position]
    if (selectedCount > 0) {
      processList(data)
      allRecordFragment.onItemChanged(items)
    }
    else {
      spectrumData = data
      toRecordFragment()

      itemPosition = position
      menuDelete?.isVisible = true
      menuDownload?.isVisible = true
      menuRecordSearch?.isVisible = false
    }
  }

  /**
   * Pairs the i-th wavelength with the i-th intensity as chart points, so wavelength must hold at
   * least as many values as spectrum or indexing throws.
   */
  override fun onFragmentViewCreated() {
    if (spectrumData != null) {
      val data: SpectrumData = spectrumData!!
      val saturate = data.isSaturate
      val spectrum = data.spectrum
      val spectrumX = data.spectrumX
      val spectrumY = data.spectrumY
      val spectrumZ = data.spectrumZ
      val integral = data.integralTime
      val tempWave = data.wavelength
      val wavelength = tempWave.split(",")
      val strIntensity = spectrum.split(",")
      val entries = ArrayList<Entry>()

      for (i in 0 until strIntensity.size) {
        val xEntry = wavelength[i].toFloat()
        val yEntry = strIntensity[i].toFloat()
        entries.add(Entry(xEntry, yEntry))
      }

      val lineDataSet = LineDataSet(entries, "Spectrum 1")
      // isSaturate returns text; only the exact value "yes" draws the line and points in red.
      if (saturate == "yes") {
        lineDataSet.color = Color.RED
        lineDataSet.setCircleColors(Color.RED)
      }
      lineDataSet.valueTextColor = Color.WHITE
      val lineData = LineData(lineDataSet)

      recordFragment.recordPlot(lineData, integral, spectrumX, spectrumY, spectrumZ)
    }
  }

  override fun onAllRecordInteraction(position: Int) {
    menuProcess()
  }

  /**
   * A long press toggles the record, which is how selection mode starts from zero.
   */
  override fun onItemLongClickInteraction(position: Int) {
    val data = items[position]
    processList(data)

    items[position] = data
    allRecordFragment.onItemChanged(items)
  }

  /**
   * Toggles the flag and keeps selectedCount in step; going from 0 to 1 switches the menu into
   * selection mode.
   */
  private fun processList(spectrumData: SpectrumData) {
    spectrumData.isSelected = !spectrumData.isSelected
    if (spectrumData.isSelected) selectedCount++
    else selectedCount--
    menuProcess()
  }

  /**
   * Added to the back stack so popBackStack in delete, back and download restores the list
   * fragment.
   */
  private fun toRecordFragment() {
    val transaction = manger.beginTransaction()
    transaction
      .replace(R.id.fragment_container, recordFragment, "recordFragment")
      .addToBackStack(null)
      .commit()
  }

  /**
   * Back on the list closes the activity; otherwise the default handling runs.
   */
  override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      val fragment = manger.findFragmentByTag("allRecordFragment")
      if (fragment != null && fragment.isVisible)
        finish()
    }

    return super.onKeyUp(keyCode, event)
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ) {
    when (requestCode) {
      REQUEST_SAMPLE_STORAGE -> {
        when {
          // An empty result array, as when the request is interrupted, counts as a denial and
          // shows the failure toast.
          grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED ->
            fileDownload()
          else -> Toast.makeText(
            this.applicationContext,
            "Download Failed",
            Toast.LENGTH_SHORT
          ).show()
        }
      }
    }
  }

  companion object {
    /**
     * Request code tying the storage permission request to its result callback.
     */
    private const val REQUEST_SAMPLE_STORAGE = 1001
  }
}
