// Stand-in for MPAndroidChart (not served by any registry reached here): only what the app calls.
package com.github.mikephil.charting.components;

/**
 * An axis: what it draws, and its range. A minimum or maximum that was set stays; otherwise the
 * chart computes it from its data.
 */
public class AxisBase extends ComponentBase
{
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private boolean drawLabels = true;
    private float axisMinimum;
    private float axisMaximum;
    private boolean customMinimum;
    private boolean customMaximum;

    public boolean isDrawGridLinesEnabled() { return drawGridLines; }

    public void setDrawGridLines(boolean enabled) { drawGridLines = enabled; }

    public boolean isDrawAxisLineEnabled() { return drawAxisLine; }

    public void setDrawAxisLine(boolean enabled) { drawAxisLine = enabled; }

    public boolean isDrawLabelsEnabled() { return drawLabels; }

    public void setDrawLabels(boolean enabled) { drawLabels = enabled; }

    public float getAxisMinimum() { return axisMinimum; }

    public void setAxisMinimum(float min) { axisMinimum = min; customMinimum = true; }

    public float getAxisMaximum() { return axisMaximum; }

    public void setAxisMaximum(float max) { axisMaximum = max; customMaximum = true; }

    /** Sets the range from the data, keeping a minimum or maximum that was set. */
    public void calculate(float dataMin, float dataMax)
    {
        if (!customMinimum)
            axisMinimum = dataMin;
        if (!customMaximum)
            axisMaximum = dataMax;
        if (axisMaximum <= axisMinimum)
            axisMaximum = axisMinimum + 1f;
    }
}
