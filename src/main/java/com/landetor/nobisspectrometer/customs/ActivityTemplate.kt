/*
 * Base for screens that turn spectrometer broadcast intents into UI updates and listener calls. A
 * subclass supplies the views and an ActivityListener. mReceiver switches on each intent's action
 * and updates the connection icon, sensor ID, battery text and spinners itself. It hands plotting,
 * navigation, UI state changes and requests for the next measurement to the listener. The
 * protected fields carry state between broadcasts: the wavelength table from GET_WAVELENGTH goes
 * with every later spectrum until a new GATT connection clears it, and integralTime persists from
 * one spectrum to the next.
 */
package com.landetor.nobisspectrometer.customs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import com.landetor.nobisspectrometer.NobiProfile
import com.landetor.nobisspectrometer.PeriodicalMeasurmentActivity
import com.landetor.nobisspectrometer.R

abstract class ActivityTemplate(
    val context: Context,
    val listener: ActivityListener,
    val img_connect_state: ImageView,
    val text_sensor_id_value: TextView,
    val text_battery_value: TextView,
    val spinner_integral_time: Spinner,
    val spinner_frame_average: Spinner,
    val switch_continuous_mode: Switch,
    val btn_calc: Button
) {
    /**
     * Read only by the GET_SYSTEM_INFO branch, which calls onServiceReady while this is false.
     */
    protected var isServiceReady = false
    /**
     * Filled from the DeviceType short extra and compared with NobiProfile.DEVICE_PERIODICAL in
     * the GET_DEVICE_TYPE branch.
     */
    protected var deviceType = 0
    protected var isInitialed = false
    /**
     * Kept between spectra: it is refreshed from the intent only while the calc button shows the
     * start label, otherwise the previous value drives the spinner.
     */
    protected var integralTime: Int? = null
    protected var spectrumX: Float? = null
    protected var spectrumY: Float? = null
    protected var spectrumZ: Float? = null
    /**
     * Null until a GET_WAVELENGTH broadcast arrives; plotSpectrum receives whatever is held here,
     * null included.
     */
    protected var waveLengthArray: ShortArray? = null
    protected var dataAr: FloatArray? = null
    protected var isSaturate: String? = null
    protected var reflectionAr: FloatArray? = null
    protected var lastTime: Long = 0

    /**
     * Every branch reads its payload from named intent extras, and actions not listed here are
     * ignored.
     */
    protected val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                NobiProfile.GATT_CONNECTED -> {
                    img_connect_state.setImageResource(R.drawable.ic_bluetooth_searching_white)
                    img_connect_state.contentDescription =
                        context.resources.getString(R.string.text_connect_state_connected)
                    // Drops the wavelength table of an earlier connection, so spectra are plotted
                    // with null wavelengths until GET_WAVELENGTH delivers a new one.
                    waveLengthArray = null
                }

                NobiProfile.GATT_CONNECTING -> {
                    img_connect_state.setImageResource(R.drawable.ic_bluetooth_searching_white)
                    img_connect_state.contentDescription =
                        context.resources.getString(R.string.text_connect_state_disconnected)
                }

                NobiProfile.GATT_DISCONNECTED -> {
                    img_connect_state.setImageResource(R.drawable.ic_bluetooth_disable_white)
                    img_connect_state.contentDescription =
                        context.resources.getString(R.string.text_connect_state_disconnected)
                    // Besides the disabled icon, the listener is told to put the screen into its
                    // reset state.
                    listener.processUI(NobiProfile.APP_STATE_RESET)
                }

                NobiProfile.GET_SENSORID -> {
                    text_sensor_id_value.text =
                        intent.getStringExtra("SensorID")
                }

                NobiProfile.GET_SYSTEM_INFO -> {
                    // A device that is already measuring automatically is handed to the periodical
                    // screen instead of enabling this one.
                    if (intent.getBooleanExtra(
                            "IsAutoMeasuring",
                            false
                        )
                    ) {
                        listener.clearAllData()
                        listener.navTo(
                            Intent(
                                context,
                                PeriodicalMeasurmentActivity::class.java
                            ), NobiProfile.NAV_TO_PERIODICAL_MEASUREMENT
                        )
                    } else {
                        img_connect_state.setImageResource(R.drawable.ic_bluetooth_connected_white)
                        img_connect_state.contentDescription =
                            context.resources.getString(R.string.text_connect_state_connected)
                        // A Battery extra of 85 shows as "85%", and a missing extra shows "0%".
                        text_battery_value.text =
                            intent.getIntExtra("Battery", 0).toString()
                        text_battery_value.append("%")
                        listener.processUI(NobiProfile.APP_STATE_ENABLE)

                        if (!isServiceReady) listener.onServiceReady()
                    }
                }

                NobiProfile.WHITE_CORRECTION -> {
                    Toast.makeText(context, "White Correction Finish", Toast.LENGTH_SHORT).show()
                    listener.processUI(NobiProfile.APP_STATE_ENABLE)
                    // Spinner positions sit one below the integral time, so the default 0x20 (32)
                    // selects position 31.
                    val integralTime = intent.getIntExtra("IntegralTime", 0x20)
                    spinner_integral_time.setSelection(integralTime - 1)
                    // The frame-average spinner always moves to the fixed position 39 after white
                    // correction.
                    spinner_frame_average.setSelection(39)
                }

                NobiProfile.GET_WAVELENGTH -> {
                    waveLengthArray = intent.getShortArrayExtra("Wavelength")
                }

                NobiProfile.GET_SPECTRUM -> {
                    // The integral time is taken from this broadcast only when both the label and
                    // the contentDescription equal the start string. Otherwise the value from an
                    // earlier spectrum is reused, for example 10 selects spinner position 9.
                    if (btn_calc.text == context.resources.getString(R.string.btn_start) && btn_calc.contentDescription == context.resources.getString(
                            R.string.btn_start
                        )
                    ) {
                        integralTime = intent.getIntExtra("IntegralTime", 0)
                    }

                    spectrumX = intent.getFloatExtra("SpectrumX", 0f)
                    spectrumY = intent.getFloatExtra("SpectrumY", 0f)
                    spectrumZ = intent.getFloatExtra("SpectrumZ", 0f)
                    spinner_integral_time.setSelection(integralTime!! - 1)

                    reflectionAr =
                        intent.getFloatArrayExtra("Reflection")
                    dataAr = intent.getFloatArrayExtra("Spectrum")
                    val isSaturated =
                        intent.getBooleanExtra("IsSaturated", false)

                    // The spectrum array must be present, while wavelength, X/Y/Z and reflection
                    // are passed on as received, possibly null.
                    listener.plotSpectrum(
                        dataAr!!,
                        isSaturated,
                        waveLengthArray,
                        spectrumX,
                        spectrumY,
                        spectrumZ,
                        reflectionAr
                    )

                    // With continuous mode on, the next spectrum is requested at once and the
                    // controls are left as they are. Otherwise the run ends: controls are
                    // re-enabled, the button's text and description are both reset to the start
                    // string to match the check above, and the device is put on standby.
                    if (switch_continuous_mode.isChecked)
                        listener.getSpectrum()
                    else {
                        listener.processUI(NobiProfile.APP_STATE_ENABLE)
                        btn_calc.contentDescription =
                            context.resources.getString(R.string.btn_start)
                        btn_calc.text = context.resources.getString(R.string.btn_start)
                        listener.stmStandBy()
                    }
                }

                NobiProfile.DEVICE_NOT_SUPPORT -> {
                    Toast.makeText(context, "Device Not Support!", Toast.LENGTH_SHORT).show()
                    listener.processUI(NobiProfile.APP_STATE_RESET)
                }

                NobiProfile.GET_DEVICE_TYPE -> {
                    deviceType = intent.getShortExtra("DeviceType", 0).toInt()
                    // onServiceReady fires on every device-type broadcast, before the type is
                    // checked.
                    listener.onServiceReady()

                    if (deviceType != NobiProfile.DEVICE_PERIODICAL) {
                        img_connect_state.setImageResource(R.drawable.ic_bluetooth_connected_white)
                        img_connect_state.contentDescription =
                            context.resources.getString(R.string.text_connect_state_connected)
                        // Non-periodical devices get "-" as battery text and enabled controls,
                        // while a periodical device leaves the UI untouched here.
                        text_battery_value.text = "-"
                        listener.processUI(NobiProfile.APP_STATE_ENABLE)
                    }
                }
            }
        }
    }

    /**
     * Callbacks the receiver makes into the hosting screen; processUI takes NobiProfile
     * APP_STATE_* values.
     */
    interface ActivityListener {
        fun clearAllData()
        fun navTo(intent: Intent, resultCode: Int)
        fun processUI(state: Int)
        fun getSpectrum()
        fun stmStandBy()
        fun plotSpectrum(
            data: FloatArray,
            isSaturated: Boolean,
            wavelength: ShortArray?,
            spectrumX: Float?,
            spectrumY: Float?,
            spectrumZ: Float?,
            reflection: FloatArray?
        )
        fun onServiceReady()
    }
}
