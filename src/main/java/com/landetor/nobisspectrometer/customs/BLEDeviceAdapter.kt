/*
 * Lists Bluetooth devices with one row per device showing name and address. Each row inflates the
 * given layout resource into a new LinearLayout or reuses a recycled row, and the backing list is
 * shared with ArrayAdapter.
 */
package com.landetor.nobisspectrometer.customs

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView

import com.landetor.nobisspectrometer.R

class BLEDeviceAdapter(context: Context, private val resource: Int, private val items: MutableList<BluetoothDevice>) : ArrayAdapter<BluetoothDevice>(context, resource, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val newItem = getItem(position)
        val layout: LinearLayout
        // Recycled rows can be cast to LinearLayout because this method creates every new row as
        // one.
        if (convertView == null) {
            layout = LinearLayout(context)
            val li: LayoutInflater

            li = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            li.inflate(resource, layout, true)

        } else {
            layout = convertView as LinearLayout
        }

        val name = layout.findViewById<TextView>(R.id.text_ble_adapter_name)
        val address = layout.findViewById<TextView>(R.id.text_ble_adapter_address)

        // A null item or a device without a name both show "Unknown".
        name.text = if (newItem == null) "Unknown" else newItem.name ?: "Unknown"
        address.text = if (newItem == null) "Unknown" else newItem.address
        return layout
    }

    /**
     * An out-of-range index is silently ignored; otherwise the shared list is changed and the list
     * view is refreshed.
     */
    operator fun set(index: Int, item: BluetoothDevice) {
        if (index >= 0 && index < items.size) {
            items[index] = item
            notifyDataSetChanged()
        }
    }

    /**
     * No range check, so an out-of-range index throws from the list.
     */
    operator fun get(index: Int): BluetoothDevice {
        return items[index]
    }
}
