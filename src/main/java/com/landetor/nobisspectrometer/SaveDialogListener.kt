/*
 * Stores the current reflection measurement held by ReflectionActivity as a SpectrumData row
 * through itemDAO when the save dialog is confirmed. Arrays are flattened to comma-separated text
 * with Arrays.toString, and the surrounding brackets are trimmed. The X, Y and Z colour values are
 * kept only when the first wavelength is at or below 400. isSpectrumSaved stops the same spectrum
 * from being saved twice. A lastTime of 0 separates the "not calculated" message from the "already
 * saved" one.
 */
package com.landetor.nobisspectrometer

import android.content.DialogInterface
import android.os.Environment
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.landetor.nobisspectrometer.nobisdatabase.SpectrumData

import java.io.File
import java.io.IOException
import java.util.Arrays
import java.util.Date

/** When positive button is pressed, do the following:
 * 1. change UI to not display unnecessary btn
 * 2. check if the data folder exists, if not, create it
 * 3. if the spectrum is not saved yet, store it in the database*/
class SaveDialogListener(val owner: SaveButtonClickListener, val editText: EditText) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        owner.activity.processUI(NobiProfile.APP_STATE_RESET)
        // This name is also the default title when the edit text is left empty.
        val filePathName = "Spectrum Data"
        var file = File(Environment.getExternalStorageDirectory(), filePathName)
        if (!file.exists())
            file.mkdirs()

        /**初始化所有需要存储的参数*/var dataMod = owner.activity.dataAr
        val saturated:String? = owner.activity.isSaturate
        val integerationTime:Int? = owner.activity.integralTime
        // Example: a wavelength array starting at 350 keeps the activity's spectrumX, while one
        // starting at 450, or no array at all, gives -1.0f. Y and Z follow the same rule.
        val spectrumX:Float? = if(owner.activity.waveLengthArray != null) if (owner.activity.waveLengthArray!![0] <= 400) owner.activity.spectrumX else -1.0f else -1.0f
        val spectrumY:Float? = if(owner.activity.waveLengthArray != null) if (owner.activity.waveLengthArray!![0] <= 400) owner.activity.spectrumY else -1.0f else -1.0f
        val spectrumZ:Float? = if(owner.activity.waveLengthArray != null) if (owner.activity.waveLengthArray!![0] <= 400) owner.activity.spectrumZ else -1.0f else -1.0f
        val tempWaveLength =
            if (owner.activity.waveLengthArray != null) Arrays.toString(owner.activity.waveLengthArray) else null
        // Dropping the first and last characters removes the brackets, so "[400.0, 401.0]" becomes
        // "400.0, 401.0". The spectrum and both correction spectra are trimmed the same way.
        val waveLength =
            if (tempWaveLength != null) tempWaveLength.subSequence(
                1,
                tempWaveLength.length - 1
            ) else null
        // Only unsaved data is inserted. Otherwise one of the two toasts in the else branch
        // explains why nothing was stored.
        if (dataMod != null && !owner.activity.isSpectrumSaved) {
            try {
                val tempDataAr = Arrays.toString(dataMod)
                val dataAr = tempDataAr.subSequence(1, tempDataAr.length - 1)
                // Without white and black correction there is no reflectance to keep, so the save
                // fails with its message.
                val tempIlluminantSpectrum = Arrays.toString(owner.activity.illuminantSpectrum ?: throw IOException("No white correction"))
                val illuminantSpectrum = tempIlluminantSpectrum.subSequence(1,tempIlluminantSpectrum.length - 1)
                val tempBlackReferenceSpectrum = Arrays.toString(owner.activity.blackReferenceSpectrum ?: throw IOException("No black correction"))
                val blackReferenceSpectrum = tempBlackReferenceSpectrum.subSequence(1,tempBlackReferenceSpectrum.length - 1)

                val data: SpectrumData = SpectrumData()
                data.storedType = NobiProfile.STORED_TYPE_REFLECTION
                data.datetime = Date().time
                data.title = if (editText.text.toString() != "") editText.text.toString() else filePathName
                data.sensorId = owner.activity.findViewById<TextView>(R.id.text_sensor_id_value).text.toString()
                data.bleDeviceAddress = owner.activity.findViewById<TextView>(R.id.text_sensor_id2).text.toString()
                // Null fields fall back to "not", 0 or 0.0f, so every column gets a value.
                data.isSaturate = if (saturated != null) saturated else "not"
                data.integralTime = if (integerationTime != null) integerationTime else 0
                data.spectrumX = if (spectrumX != null) spectrumX else 0.0f
                data.spectrumY = if (spectrumY != null) spectrumY else 0.0f
                data.spectrumZ = if (spectrumZ != null) spectrumZ else 0.0f
                data.wavelength = if (waveLength != null) waveLength.toString() else ""
                data.spectrum = if (dataAr.toString() != "") dataAr.toString() else ""
                data.whiteCorrectionSpectrum = if (illuminantSpectrum.toString() != "") illuminantSpectrum.toString() else ""
                data.blackCorrectionSpectrum = if (blackReferenceSpectrum.toString() != "") blackReferenceSpectrum.toString() else ""

                owner.activity.itemDAO.insert(data)
                // This flag is set only after insert returns. An IOException thrown earlier
                // therefore leaves it false, and the same spectrum can be saved again later.
                owner.activity.isSpectrumSaved = true
                Toast.makeText(owner.activity.applicationContext, owner.activity.getString(R.string.text_spectrum_save_success), Toast.LENGTH_SHORT).show()
            } catch (e: IOException) {
                Toast.makeText(owner.activity.applicationContext, owner.activity.getString(R.string.text_spectrum_save_failed), Toast.LENGTH_SHORT).show()
            }
        } else {
            if (owner.activity.lastTime == 0L) //时间从未被初始化
            {
                Toast.makeText(owner.activity.applicationContext, owner.activity.getString(R.string.text_spectrum_not_calculated), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(owner.activity.applicationContext, owner.activity.getString(R.string.text_spectrum_already_saved), Toast.LENGTH_SHORT).show()
            }
        }
        // This runs on every path and undoes the reset made at the start of onClick.
        owner.activity.processUI(NobiProfile.APP_STATE_ENABLE)
    }
}
