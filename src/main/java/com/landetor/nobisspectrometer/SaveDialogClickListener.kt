/*
 * Asks the user for a title and stores the activity's current spectrum as one database record,
 * reporting the outcome in a toast. onClick builds a fresh dialog and passes its title field to
 * the nested SaveClickListener. On the save button, that listener reads MainActivity's measurement
 * fields (dataAr, waveLengthArray, isSaturate, integralTime, spectrumX/Y/Z) and the
 * isSpectrumSaved flag. It then inserts a SpectrumData through itemDAO. Setting isSpectrumSaved to
 * true after the insert makes later presses for the same data show an "already saved" message
 * until that flag is cleared.
 */
package com.landetor.nobisspectrometer

import android.content.DialogInterface
import android.os.Environment
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.landetor.nobisspectrometer.nobisdatabase.SpectrumData
import java.io.File
import java.io.IOException
import java.util.Date

class SaveDialogClickListener(private val activity: MainActivity) :
    View.OnClickListener {
    /**
     * A new dialog and listener are built on every click, so the title read on save always comes
     * from the dialog currently shown.
     */
    override fun onClick(v: View) {
        val dialogBuilder = AlertDialog.Builder(activity)
        val dialogView = View.inflate(activity, R.layout.dialog_save, null)
        val editText: EditText = dialogView.findViewById(R.id.edittext_title)
        // The EditText itself is passed rather than its text, so the title is read when the save
        // button is pressed, not when the dialog opens.
        dialogBuilder.setPositiveButton(R.string.btn_save, SaveClickListener(this, editText))
        dialogBuilder.setNegativeButton(R.string.text_cancel, null)
        val alert = dialogBuilder.create()
        alert.setView(dialogView)
        alert.show()
    }

    private class SaveClickListener
        (private val saveListener: SaveDialogClickListener, private val editText: EditText) :
        DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface, wichButton: Int) {
            val activity = saveListener.activity
            // The controls are reset before the save and enabled again after it, including after an
            // IOException, so the two calls stay paired.
            activity.processUI(NobiProfile.APP_STATE_RESET)
            val defaultTitle = "Spectrum Data"
            try {
                val root = Environment.getExternalStorageDirectory()
                val dir = File(root, "Spectrum Data")
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                val arr = activity.dataAr
                val saturate = activity.isSaturate
                val integralTime = activity.integralTime
                // XYZ values are only kept when the wavelength range starts at or below 400 nm
                val x = if (activity.waveLengthArray != null && activity.waveLengthArray!![0] <= 400) activity.spectrumX else -1f
                val y = if (activity.waveLengthArray != null && activity.waveLengthArray!![0] <= 400) activity.spectrumY else -1f
                val z = if (activity.waveLengthArray != null && activity.waveLengthArray!![0] <= 400) activity.spectrumZ else -1f
                var wavelengthString: String? = null

                // Arrays.toString gives "[1, 2]", and cutting the first and last characters leaves
                // "1, 2", the comma-separated form that is stored.
                wavelengthString = if (activity.waveLengthArray != null) {
                    java.util.Arrays.toString(activity.waveLengthArray)
                } else {
                    null
                }

                if (wavelengthString != null) {
                    wavelengthString = wavelengthString.subSequence(1, wavelengthString.length - 1).toString()
                }
                // A record is written only when spectrum data exists and hasn't been saved yet.
                // Otherwise lastTime picks the message: 0L gives the "not calculated" toast, and
                // any other value gives the "already saved" toast.
                if (arr != null && !activity.isSpectrumSaved) {
                    var sampleString = ""
                    sampleString = java.util.Arrays.toString(arr)
                    sampleString = sampleString.subSequence(1, sampleString.length-1).toString()
                    val newSpectrumData = SpectrumData()
                    newSpectrumData.storedType = NobiProfile.STORED_TYPE_SPECTRUM
                    newSpectrumData.datetime = Date().getTime()
                    // An empty title field falls back to "Spectrum Data".
                    newSpectrumData.title = if (editText.text.toString() != "") editText.text.toString() else defaultTitle
                    // The sensor id and device address are taken from whatever the on-screen
                    // TextViews currently show, not from a stored field.
                    val sensorId = activity.findViewById<TextView>(R.id.text_sensor_id_value)
                    newSpectrumData.sensorId = sensorId.text.toString()
                    val bleDeviceAddress = activity.findViewById<TextView>(R.id.text_sensor_id2)
                    newSpectrumData.bleDeviceAddress = bleDeviceAddress.text.toString()
                    // A null saturation state is stored as "not".
                    newSpectrumData.isSaturate = saturate ?: "not"
                    if (integralTime != null) {
                        newSpectrumData.integralTime = integralTime
                    } else {
                        newSpectrumData.integralTime = 0
                    }
                    newSpectrumData.spectrumX = x ?: 0F
                    newSpectrumData.spectrumY = y ?: 0F
                    newSpectrumData.spectrumZ = z ?: 0F
                    if (wavelengthString != null) {
                        newSpectrumData.wavelength = wavelengthString.toString()
                    } else {
                        newSpectrumData.wavelength = ""
                    }
                    // An empty arr gives "[]", which trims to "", so both branches can store an
                    // empty spectrum.
                    if (sampleString != "") {
                        newSpectrumData.spectrum = sampleString.toString()
                    }else {
                        newSpectrumData.spectrum = ""
                    }
                    // Plain spectrum records always carry empty white and black correction
                    // spectra.
                    newSpectrumData.whiteCorrectionSpectrum = ""
                    newSpectrumData.blackCorrectionSpectrum = ""

                    activity.itemDAO.insert(newSpectrumData)



                    // The flag is set only after the insert returns, so the next press for this
                    // data takes the already-saved branch.
                    activity.isSpectrumSaved = true
                    Toast.makeText(
                        activity.applicationContext, activity.getString(
                            R.string.text_spectrum_save_success
                        ), Toast.LENGTH_SHORT
                    ).show()
                } else {
                    if (activity.lastTime == 0L) {
                        Toast.makeText(
                            activity.applicationContext, activity.getString(
                                R.string.text_spectrum_not_calculated
                            ), Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Toast.makeText(
                            activity.applicationContext, activity.getString(
                                R.string.text_spectrum_already_saved
                            ), Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } catch (e: IOException) {
                // Any IOException thrown in the try block ends here instead of in the success
                // toast, and processUI below still runs.
                Toast.makeText(
                    activity.applicationContext, activity.getString(
                        R.string.text_spectrum_save_failed
                    ), Toast.LENGTH_SHORT
                ).show()
            }
            activity.processUI(NobiProfile.APP_STATE_ENABLE)
        }

    }
}
