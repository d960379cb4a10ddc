// Stand-in for MPAndroidChart (not served by any registry reached here): only what the app calls.
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

/** The data sets of a chart and their joint extent. */
public class LineData
{
    private final List<LineDataSet> dataSets;

    public LineData(LineDataSet... dataSets)
    {
        this.dataSets = Arrays.asList(dataSets);
    }

    public List<LineDataSet> getDataSets() { return dataSets; }

    /** {xMin, xMax, yMin, yMax} over every entry, or null when there is none. */
    public float[] getExtent()
    {
        float[] extent = null;
        for (LineDataSet set : dataSets)
            for (Entry e : set.getEntries())
            {
                if (extent == null)
                    extent = new float[] {e.getX(), e.getX(), e.getY(), e.getY()};
                extent[0] = Math.min(extent[0], e.getX());
                extent[1] = Math.max(extent[1], e.getX());
                extent[2] = Math.min(extent[2], e.getY());
                extent[3] = Math.max(extent[3], e.getY());
            }
        return extent;
    }
}
