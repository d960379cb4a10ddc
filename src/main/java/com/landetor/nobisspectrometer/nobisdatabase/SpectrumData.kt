/*
 * Holds one spectrum record as mutable fields that match the spectrum table's columns one for one.
 * It also has isSelected, which ItemDAO neither stores nor reads. getRecord fills a record made
 * with the no-argument constructor, which starts from these defaults. The full constructor sets
 * every stored field, in the same order as the table's columns. The class is Serializable.
 */
package com.landetor.nobisspectrometer.nobisdatabase

import java.io.Serializable
import java.util.Date
import java.util.Locale

class SpectrumData : Serializable {
    var isSelected: Boolean = false
    var title: String = ""
    var sensorId: String = ""
    var wavelength: String = ""
    var spectrum: String = ""
    var isSaturate: String = "not"
    var bleDeviceAddress: String = ""
    var whiteCorrectionSpectrum: String = ""
    var blackCorrectionSpectrum: String = ""
    /**
     * Stays 0 until insert assigns the SQLite row id, which is -1 after a failed insert.
     */
    var id: Long = 0
    var storedType: Int = 0
    /**
     * Milliseconds since the epoch, as given by Date().time, and read back that way by
     * localeDatetime.
     */
    var datetime: Long = 0
    var integralTime: Int = 0
    var spectrumX: Float = 0f
    var spectrumY: Float = 0f
    var spectrumZ: Float = 0f

    constructor()

    constructor(
        id: Long, storedType: Int, datetime: Long, title: String, sensorId: String,
        isSaturate: String, integralTime: Int, spectrumX: Float, spectrumY: Float, spectrumZ: Float,
        wavelength: String, spectrum: String, bleDeviceAddress: String, whiteCorrectionSpectrum: String,
        blackCorrectionSpectrum: String) {
        this.id = id
        this.storedType = storedType
        this.datetime = datetime
        this.title = title
        this.sensorId = sensorId
        this.isSaturate = isSaturate
        this.integralTime = integralTime
        this.spectrumX = spectrumX
        this.spectrumY = spectrumY
        this.spectrumZ = spectrumZ
        this.wavelength = wavelength
        this.spectrum = spectrum
        this.bleDeviceAddress = bleDeviceAddress
        this.whiteCorrectionSpectrum = whiteCorrectionSpectrum
        this.blackCorrectionSpectrum = blackCorrectionSpectrum
    }

    // Format datetime with the default locale
    val localeDatetime: String
        get() = String.format(Locale.getDefault(),"%tF  %<tT", Date(datetime))
}
