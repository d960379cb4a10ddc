// Stand-in for MPAndroidChart (not served by any registry reached here): only what the app calls.
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/** Told when a tap selects an entry, or selects nothing. */
public interface OnChartValueSelectedListener
{
    void onValueSelected(Entry e, Highlight h);

    void onNothingSelected();
}
