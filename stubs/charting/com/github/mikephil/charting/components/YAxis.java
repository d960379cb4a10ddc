// Stand-in for MPAndroidChart (not served by any registry reached here): only what the app calls.
package com.github.mikephil.charting.components;

/** A y axis, left or right of the plot. */
public class YAxis extends AxisBase
{
}
