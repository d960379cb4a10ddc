package com.landetor.nobisspectrometer

import android.app.Dialog
import android.support.v7.app.AlertDialog
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import org.robolectric.shadows.ShadowDialog

/**
 * What the tests' user does through the screens.
 */
object User {
    /**
     * The user's way to a connection on the main screen: tap the device label, pick [device] from
     * the scan, and wait until the controls are enabled.
     */
    fun connect(main: MainActivity, device: standin.NSP32Device): Boolean {
        Host.bluetooth(true)
        device.advertise()
        main.findViewById<android.widget.TextView>(R.id.text_device).performClick()
        val scan = Host.open(main, ScanActivity::class.java)
        val list = scan.findViewById<android.widget.ListView>(R.id.list_ble_device)
        list.performItemClick(null, (0 until list.adapter.count).first { (list.adapter.getItem(it) as android.bluetooth.BluetoothDevice).address == device.address }, 0)
        Host.returnResult(main, scan)
        return Host.settle { main.findViewById<android.widget.Button>(R.id.btn_calc).isEnabled }
    }

    /** Measures once on the main screen and waits for the readouts. */
    fun measureOnce(main: MainActivity): Boolean {
        main.findViewById<Switch>(R.id.switch_continuous_mode).isChecked = false
        val calc = main.findViewById<Button>(R.id.btn_calc)
        calc.performClick()
        return Host.settle { calc.text == main.getString(R.string.btn_start) && main.findViewById<TextView>(R.id.text_spectrum_cct_value).text.isNotBlank() }
    }

    /** Presses the positive button of the dialog on top. */
    fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        Host.settle(50)
    }
}
