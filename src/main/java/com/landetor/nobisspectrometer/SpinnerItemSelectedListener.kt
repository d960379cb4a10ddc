/*
 * Switches the spectrum, photon and reflection chart fragments between the emissive view (spinner
 * position 0) and the reflective view (position 1). Position 0 replots the activity's raw
 * spectrum, clears the reflection chart and disables the white-correction button. Position 1 needs
 * the bound service. If the service reports a white correction, the charts show the reflection
 * times the D65 illuminant and the reflection itself. Otherwise a dialog asks for white
 * correction, and cancelling it sets the spinner back to 0.
 */
package com.landetor.nobisspectrometer

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.Spinner
import com.landetor.nobiscolorimetry.colorimetry.IlluminantData

class SpinnerItemSelectedListener(private val activity: MainActivity) :
    AdapterView.OnItemSelectedListener {
    override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
        // Positions other than 0 and 1 do nothing.
        when (i) {
            0 -> {
                // Without data the charts keep their current content; only the description and the
                // button state change.
                if (activity.dataAr != null) {
                    // The saturated flag is true only when isSaturate is exactly "yes"; "not" or
                    // null plot as unsaturated.
                    activity.spectrumFragment.plotSpectrum(
                        activity.dataAr!!,
                        activity.waveLengthArray,
                        activity.isSaturate == "yes"
                    )
                    activity.spectrumFragment.drawText("")
                    activity.photonFragment.plotSpectrum(
                        activity.dataAr!!,
                        activity.waveLengthArray,
                        activity.isSaturate == "yes"
                    )
                    activity.photonFragment.drawText("")
                    activity.reflectionFragment.clearAllData(activity.waveLengthArray)
                }
                activity.reflectionFragment.changeChartDescription("Reflection, only works on reflective case.")
                val btnWhiteCorrection =
                    activity.findViewById<Button>(R.id.btn_white_correction)
                btnWhiteCorrection.isEnabled = false
            }
            1 -> {
                // mService is read only after mBound is true; when it's false, selecting position
                // 1 changes nothing.
                if (!activity.mBound) return
                val ifWhiteCorrection = activity.mService.ifWhiteCorrection
                if (ifWhiteCorrection) {
                    activity.spectrumFragment.drawText("Relative SPD under D65 illuminant.")
                    activity.photonFragment.drawText("Relative Photon under D65 illuminant.")
                    val btnWhiteCorrection =
                        activity.findViewById<Button>(R.id.btn_white_correction)
                    btnWhiteCorrection.isEnabled = true
                    // The D65 product is computed separately for the spectrum and photon charts,
                    // while the reflection chart gets the raw reflection values.
                    if (activity.reflectionAr != null) {
                        activity.spectrumFragment.plotSpectrum(
                            IlluminantData.multiplyD65(activity.reflectionAr!!),
                            activity.waveLengthArray,
                            activity.isSaturate == "yes"
                        )
                        activity.photonFragment.plotSpectrum(
                            IlluminantData.multiplyD65(activity.reflectionAr!!),
                            activity.waveLengthArray,
                            activity.isSaturate == "yes"
                        )
                        activity.reflectionFragment.plotSpectrum(
                            activity.reflectionAr!!,
                            activity.waveLengthArray,
                            activity.isSaturate == "yes"
                        )
                    } else {
                        // With white correction done but no reflection data, all three charts are
                        // cleared to the current wavelength axis.
                        activity.spectrumFragment.clearAllData(activity.waveLengthArray)
                        activity.photonFragment.clearAllData(activity.waveLengthArray)
                        activity.reflectionFragment.clearAllData(activity.waveLengthArray)
                        activity.reflectionFragment.changeChartDescription("Reflection")
                    }
                } else {
                    // Only the positive button and cancelling are handled: the button starts white
                    // correction and leaves position 1 selected, while cancelling returns the
                    // spinner to 0.
                    val dialogBuilder = AlertDialog.Builder(activity)
                    dialogBuilder.setTitle("Reflective Case")
                    dialogBuilder.setMessage("You need to do the white correction first.")
                    dialogBuilder.setPositiveButton(
                        R.string.btn_white_correction,
                        ReflectiveConfirmClickListener(this)
                    )
                    dialogBuilder.setOnCancelListener(ReflectiveCancelListener(this))
                    dialogBuilder.show()
                }
            }
        }
    }

    /**
     * Nothing happens when the selection is cleared.
     */
    override fun onNothingSelected(adapterView: AdapterView<*>?) {}
    private class ReflectiveConfirmClickListener(private val listener: SpinnerItemSelectedListener) :
        DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface, i: Int) {
            // Only starts the correction and renames the chart; the charts aren't replotted here.
            listener.activity.whiteCorrection()
            listener.activity.reflectionFragment.changeChartDescription("Reflection")
        }

    }

    private class ReflectiveCancelListener(private val listener: SpinnerItemSelectedListener) :
        DialogInterface.OnCancelListener {
        override fun onCancel(dialogInterface: DialogInterface) {
            val emissivceSpinner =
                listener.activity.findViewById<Spinner>(R.id.spinner_emissive_reflective_case)
            // Moving from position 1 to 0 makes the spinner call onItemSelected with 0, so the
            // emissive branch runs again.
            emissivceSpinner.setSelection(0)
        }
    }
}
