/*
 * Adapter that shows Bluetooth devices in a list, with each row's name and address drawn from the
 * backing list. getView inflates the row layout into a new LinearLayout, or reuses a row passed
 * back in, and fills its two text views. set replaces one entry and redraws the list, and get
 * reads an entry straight from that same list.
 */
package com.landetor.nobiscolorimetry.examples

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView
import com.landetor.nobiscolorimetry.R

class BLEDeviceAdapter(context: Context, private val resource: Int, private val items: MutableList<BluetoothDevice>)
    : ArrayAdapter<BluetoothDevice>(context, resource, items) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: LinearLayout
        val item: BluetoothDevice? = getItem(position)

        if (convertView==null) {
            view = LinearLayout(context)
            val vi: LayoutInflater
            @Suppress("LiftReturnOrAssignment")
            vi = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            vi.inflate(resource, view, true)
        } else {
            // The cast holds because every row this adapter creates is a LinearLayout wrapper.
            view = convertView as LinearLayout
        }

        val textName: TextView = view.findViewById(R.id.text_ble_adapter_name)
        val textAddress: TextView = view.findViewById(R.id.text_ble_adapter_address)

        // A missing device or a device with a null name shows "Unknown".
        textName.text = item?.name ?: "Unknown"
        textAddress.text = if (item != null) item.address else "Unknown"

        return view
    }

    fun set(index: Int, item: BluetoothDevice) {
        // An out-of-range index is ignored without error; with 3 items, index 3 or -1 returns
        // here.
        if (index < 0 || index >= items.size) return

        items[index] = item
        notifyDataSetChanged()
    }

    fun get(index: Int): BluetoothDevice {
        // Unlike set, this has no bounds check and throws on an out-of-range index.
        return items[index]
    }
}
