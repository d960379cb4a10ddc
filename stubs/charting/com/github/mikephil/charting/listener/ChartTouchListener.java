// Stand-in for MPAndroidChart (not served by any registry reached here): only what the app calls.
package com.github.mikephil.charting.listener;

/** Holds the kinds of gesture a chart reports. */
public class ChartTouchListener
{
    public enum ChartGesture { NONE, DRAG, X_ZOOM, SINGLE_TAP }
}
