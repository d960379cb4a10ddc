/*
 * Holds one stored spectrum record as a mutable Serializable bean, filled either field by field
 * after the empty constructor or all at once by the full constructor. The three getters format the
 * same datetime value with the default locale and time zone.
 */
package com.landetor.nobiscolorimetry.nobisdatabase

import java.io.Serializable
import java.util.Date
import java.util.Locale

/**
 * Spectrum data info.
 */
class SpectrumData : Serializable {
    var id: Long = 0
    /**
     * Milliseconds since the epoch, as read by Date(datetime) in the three formatters.
     */
    var datetime: Long = 0
    var title = ""
    var sensorId = ""
    var wavelength = ""
    var spectrum = ""
    var isSaturate = "not"
    var integralTime = 0
    var spectrumX = 0f
    var spectrumY = 0f
    var spectrumZ = 0f
    /**
     * Neither constructor sets this, so it always starts false.
     */
    var isSelected = false

    constructor()

    constructor(id: Long, datetime: Long, title: String, sensorId: String, isSaturate: String, integralTime: Int
                , spectrumX: Float, spectrumY: Float, spectrumZ: Float, wavelength: String, spectrum: String) {
        this.id = id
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
    }

    fun getLocaleDate(): String {
        val locale = Locale.getDefault()
        // %tF gives the year-month-day form, four-digit year first.
        return String.format(locale, "%tF", Date(datetime))
    }

    fun getLocaleTime(): String {
        val locale = Locale.getDefault()
        // %tR gives 24-hour hours and minutes, with no seconds.
        return String.format(locale, "%tR", Date(datetime))
    }

    fun getLocaleDatetime(): String {
        val locale = Locale.getDefault()
        // %<tR reuses the previous argument, so one Date fills both parts, separated by two
        // spaces.
        return String.format(locale, "%tF  %<tR", Date(datetime))
    }


}
