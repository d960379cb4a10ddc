/*
 * Builds list rows for SpectrumData items, showing the title, formatted time, device address and a
 * check mark for selected entries. A row is either made by inflating the given layout into a new
 * LinearLayout wrapper or reused from the recycled view. set replaces an item in the backing list
 * and redraws the list, while get reads the list directly.
 */
package com.landetor.nobisspectrometer.nobisdatabase

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.landetor.nobisspectrometer.R

class SpectrumAdapter(context: Context, private val resource: Int, private val items: MutableList<SpectrumData>) :
    ArrayAdapter<SpectrumData>(context, resource, items) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        val row = if (convertView == null) // Inflate a new layout when it does not exist in the pool
         {
             // With attachToRoot true, the layout goes inside this wrapper, so each row root this
             // adapter makes is a LinearLayout, which the cast in the reuse branch depends on.
             LinearLayout(context).also {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                inflater.inflate(resource, it, true) // Here sets attachToRoot parameter true
            }
        } else  // Reuse layout
        {
            convertView as LinearLayout
        }
        val typeColor = row.findViewById<RelativeLayout>(R.id.type_color)
        val selectedItem = row.findViewById<ImageView>(R.id.selected_item)
        val titleText = row.findViewById<TextView>(R.id.title_text)
        val dateText = row.findViewById<TextView>(R.id.date_text)
        val sensorIdText = row.findViewById<TextView>(R.id.sensor_id_text)
        // Type color
        val typeDrawable = typeColor.background as GradientDrawable
        // Every row's type indicator is painted white, whatever its storedType.
        typeDrawable.setColor(Color.WHITE)
        // Title
        val title = if (item != null) item.title else ""
        // A blank title shows "Spectrum Data" instead, and so does a null item.
        titleText.text = if (title == "") "Spectrum Data" else title
        // Date
        if (item != null) {
            dateText.text = item.localeDatetime
        }
        // Sensor SN
        if (item != null) {
            sensorIdText.text = item.bleDeviceAddress
        }

        // Checked Icon
        if (item != null) {
            selectedItem.visibility = if (item.isSelected) View.VISIBLE else View.INVISIBLE
        }
        return row
    }

    operator fun set(index: Int, item: SpectrumData) {
        // An index outside the list is ignored, and the list is redrawn only after a real
        // replacement.
        if (index >= 0 && index < items.size) {
            items[index] = item
            notifyDataSetChanged()
        }
    }

    operator fun get(index: Int): SpectrumData {
        // Unlike set, this has no range check, so a bad index throws IndexOutOfBoundsException.
        return items[index]
    }
}
