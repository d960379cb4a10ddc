/*
 * Builds one list row per SpectrumData, showing its title, its local date and a selection mark,
 * and lets callers replace or read entries by index. getView reuses a recycled row when it is
 * given one, otherwise inflates resource into a fresh LinearLayout, and then refills the row's
 * views from the item.
 */
package com.landetor.nobiscolorimetry.nobisdatabase

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.landetor.nobiscolorimetry.R

class SpectrumAdapter(context: Context,
                      private val resource: Int,
                      private val items: MutableList<SpectrumData>
) : ArrayAdapter<SpectrumData>(context, resource, items) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        var v: LinearLayout
        // A recycled convertView is cast to LinearLayout, so it must be a row this adapter built.
        if (convertView == null) {
            v = LinearLayout(context)
            val vi = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            vi.inflate(resource, v, true)
        } else {
            v = convertView as LinearLayout
        }

        val typeColor = v.findViewById<RelativeLayout>(R.id.type_color)
        val selectedItem = v.findViewById<ImageView>(R.id.selected_item)
        val textTitle = v.findViewById<TextView>(R.id.title_text)
        val textDate = v.findViewById<TextView>(R.id.date_text)

        // The background of type_color must be a GradientDrawable or the cast throws; every call
        // paints it white.
        val typeDrawable = typeColor.background as GradientDrawable
        typeDrawable.setColor(Color.WHITE)


        // A null item and an empty title both show the fallback text.
        textTitle.text = if (item == null || item.title == "") {
            "Spectrum Data"
        } else {
            item.title
        }

        if (item != null) {
            textDate.text = item.getLocaleDatetime()
            selectedItem.visibility = if (item.isSelected) VISIBLE else INVISIBLE
        }

        return v
    }

    operator fun set(idx: Int, it: SpectrumData) {
        // Out-of-range indexes such as -1 or items.size are ignored, with no error and no refresh.
        if (idx < 0 || idx >= items.size) {
            return
        }

        items[idx] = it
        notifyDataSetChanged()
    }

    /**
     * Unlike set, this has no range check, so a bad index throws from the list.
     */
    operator fun get(idx: Int): SpectrumData {
        return items[idx]
    }
}
