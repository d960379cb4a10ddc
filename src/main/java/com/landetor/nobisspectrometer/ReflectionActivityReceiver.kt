/*
 * Turns broadcasts from the measuring service into changes on a ReflectionActivity: connection
 * state, battery and sensor details, spectrum plots and the white-then-black correction flow.
 * onReceive switches on the intent action string, reads that action's extras, writes them into the
 * activity's fields and views, and calls back into the activity (processUI, onServiceReady,
 * plotSpectrum, getSpectrum). The calc button's text and content description act as the shared
 * run/stop flag, checked by GET_SYSTEM_INFO and GET_SPECTRUM. A white-correction broadcast opens a
 * dialog whose button starts black correction, which then leads to the BLACK_CORRECTION broadcast.
 */
package com.landetor.nobisspectrometer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

/**
 * Holds the activity it updates; every branch changes that activity directly and keeps no state of
 * its own.
 */
class ReflectionActivityReceiver(val activity: ReflectionActivity) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {

        // An intent or action that is null ends here, so the when below can use intent.action
        // without a null check.
        if (intent?.action == null) return

        when(intent.action){

            NobiProfile.GATT_CONNECTED -> {
                activity.findViewById<ImageView>(R.id.img_connect_state).setImageResource(R.drawable.ic_bluetooth_searching_white)
                activity.findViewById<ImageView>(R.id.img_connect_state).contentDescription = activity.getString(R.string.text_connect_state_connected)

                //Clear saving reference while re-connect
                activity.waveLengthArray = null

            }

            NobiProfile.GATT_DISCONNECTED -> {
                activity.findViewById<ImageView>(R.id.img_connect_state).setImageResource(R.drawable.ic_bluetooth_disable_white)
                activity.findViewById<ImageView>(R.id.img_connect_state).contentDescription = activity.getString(R.string.text_connect_state_disconnected)
                // processUI is given 0 on disconnect and on an unsupported device, and 1 on the
                // paths where the device is ready or a measurement ends.
                activity.processUI(NobiProfile.APP_STATE_RESET)
            }

            NobiProfile.GATT_CONNECTING -> {
                activity.findViewById<ImageView>(R.id.img_connect_state).setImageResource(R.drawable.ic_bluetooth_searching_white)
                // Connecting shows the same searching icon as connected but keeps the disconnected
                // description.
                activity.findViewById<ImageView>(R.id.img_connect_state).contentDescription = activity.getString(R.string.text_connect_state_disconnected)
            }

            NobiProfile.GET_SYSTEM_INFO -> {
                // When auto-measuring is flagged, the data is cleared and
                // PeriodicalMeasurmentActivity starts with request code 7, and the battery and
                // state updates below are skipped.
                if(intent.getBooleanExtra("IsAutoMeasuring", false)) {
                    activity.clearAllData()
                    val intent = Intent(activity, PeriodicalMeasurmentActivity::class.java)
                    activity.startActivityForResult(intent, NobiProfile.NAV_TO_PERIODICAL_MEASUREMENT)
                } else {

                    // A missing Battery extra shows as 0, and a value of 85 becomes "85%" after
                    // the append.
                    activity.findViewById<TextView>(R.id.text_battery_value).text = intent.getIntExtra("Battery", 0).toString()
                    activity.findViewById<TextView>(R.id.text_battery_value).append("%")

                    // While the button shows the stop text a measurement is running, so the method
                    // returns before the icon or processUI are touched.
                    if(activity.findViewById<Button>(R.id.btn_calc).text == activity.getString(R.string.btn_stop)) return

                    activity.findViewById<ImageView>(R.id.img_connect_state).setImageResource(R.drawable.ic_bluetooth_connected_white)
                    activity.findViewById<ImageView>(R.id.img_connect_state).contentDescription = activity.getString(R.string.text_connect_state_connected)

                    activity.processUI(NobiProfile.APP_STATE_ENABLE)

                    // The isServiceReady check means repeated system-info broadcasts call
                    // onServiceReady only while it is false.
                    if(!activity.isServiceReady){
                        activity.onServiceReady()
                    }
                    return
                }
            }

            NobiProfile.GET_DEVICE_TYPE ->{
                activity.deviceType = intent.getShortExtra("DeviceType", 0)

                // Unlike the system-info path, this calls onServiceReady on every device-type
                // broadcast.
                activity.onServiceReady()

                // A device type of exactly 1024 leaves the icon and battery unchanged; any other
                // type shows connected with battery "-".
                if (activity.deviceType != NobiProfile.DEVICE_PERIODICAL.toShort()) {
                    activity.findViewById<ImageView>(R.id.img_connect_state).setImageResource(R.drawable.ic_bluetooth_connected_white)
                    activity.findViewById<ImageView>(R.id.img_connect_state).contentDescription = activity.getString(R.string.text_connect_state_connected)
                    activity.findViewById<TextView>(R.id.text_battery_value).text = "-"
                    activity.processUI(NobiProfile.APP_STATE_ENABLE)
                }

            }

            NobiProfile.DEVICE_NOT_SUPPORT -> {
                Toast.makeText(activity.applicationContext, R.string.text_spectrum_periodic_notSupport, Toast.LENGTH_SHORT).show()
                activity.findViewById<TextView>(R.id.text_sensor_id2).text = ""
                activity.processUI(NobiProfile.APP_STATE_RESET)
            }

            NobiProfile.GET_SENSORID -> {
                activity.findViewById<TextView>(R.id.text_sensor_id_value).text = intent.getStringExtra("SensorID")
                // device is force-unwrapped, so this throws if the activity has no device set.
                activity.findViewById<TextView>(R.id.text_sensor_id2).text = activity.device!!.address
            }

            NobiProfile.GET_WAVELENGTH -> {
                // getShortArrayExtra returns null when the extra is absent; a CONNECTED broadcast
                // also resets this field to null.
                activity.waveLengthArray = intent.getShortArrayExtra("Wavelength")
            }

            NobiProfile.GET_STANDBY, NobiProfile.SERVICE_FOUND, NobiProfile.WRITE_CMD_ALREADY  -> {
                // Nothing to do for these actions
            }

            NobiProfile.GET_SPECTRUM -> {

                //Ignore the spectrum once the measurement has been stopped
                if (activity.findViewById<Button>(R.id.btn_calc).text == activity.getString(R.string.btn_start) && activity.findViewById<Button>(R.id.btn_calc).contentDescription == activity.getString(R.string.btn_start)) return

                // The integral time picks the spinner position as value minus one, for example 32
                // selects position 31.
                activity.integralTime = intent.getIntExtra("IntegralTime", 0)
                activity.spectrumX = intent.getFloatExtra("SpectrumX", 0f)
                activity.spectrumY = intent.getFloatExtra("SpectrumY", 0f)
                activity.spectrumZ = intent.getFloatExtra("SpectrumZ", 0f)
                activity.findViewById<Spinner>(R.id.spinner_integral_time).setSelection(activity.integralTime!! -1)

                val spectrumOrigin = intent.getFloatArrayExtra("Spectrum")
                val reflection = intent.getFloatArrayExtra("Reflection")
                val isSaturated = intent.getBooleanExtra("IsSaturated", false)
                activity.plotSpectrum(spectrumOrigin, isSaturated, reflection)

                // Continuous mode asks for the next spectrum right away; otherwise the button goes
                // back to start and the device is sent to standby.
                if (activity.findViewById<Switch>(R.id.switch_continuous_mode).isChecked) {
                    activity.getSpectrum()
                } else {
                    activity.processUI(NobiProfile.APP_STATE_ENABLE)

                    //Sent Stop to stm32
                    activity.findViewById<Button>(R.id.btn_calc).contentDescription = activity.getString( R.string.btn_start)
                    // With both text and description set to start, the check at the top of this
                    // branch drops any spectrum that arrives afterwards.
                    activity.findViewById<Button>(R.id.btn_calc).text = activity.getString( R.string.btn_start)
                    activity.mService.stmStandBy()
                }

            }

            NobiProfile.WHITE_CORRECTION -> {

                Toast.makeText(activity.applicationContext, "White Correction Finish", Toast.LENGTH_SHORT).show()

                //show black correction alert dialog
                val dialogBuilder = AlertDialog.Builder(activity)
                dialogBuilder.setTitle("Correction")
                dialogBuilder.setMessage("You need to do the black correction")
                // The listener keeps this receiver so it can reach the activity's service when the
                // button is pressed.
                dialogBuilder.setPositiveButton(R.string.btn_black_correction, BlackCorrectionListener(this))
                dialogBuilder.show()

                //integral time defaults to 32
                activity.findViewById<Spinner>(R.id.spinner_integral_time).setSelection(intent.getIntExtra("IntegralTime", 32)-1)
                activity.findViewById<Spinner>(R.id.spinner_frame_average).setSelection(39)

            }

            NobiProfile.BLACK_CORRECTION -> {
                Toast.makeText(activity.applicationContext, "Black Correction Finish", Toast.LENGTH_SHORT).show()

                // The reference XYZ is passed on only when the service has it, with each of the
                // three components converted to float.
                activity.mService.getReflectionIlluminantXYZ?.let {
                    activity.cieLabFragment.setReferenceXYZ(it[0].toFloat(), it[1].toFloat(), it[2].toFloat())
                }

                // After black correction the activity takes the illuminant and black reference
                // spectra from the service.
                activity.illuminantSpectrum = activity.mService.getReflectionIlluminantSpectrum
                activity.blackReferenceSpectrum = activity.mService.getReflectionBlackSpectrum
                activity.processUI(NobiProfile.APP_STATE_ENABLE)
            }
        }

    }


    class BlackCorrectionListener(private val receiver: ReflectionActivityReceiver):DialogInterface.OnClickListener{
        override fun onClick(dialog: DialogInterface?, which: Int) {
            // Any press of the positive button starts black correction; the dialog and button
            // index are not used.
            receiver.activity.blackCorrection()
        }

    }
}
