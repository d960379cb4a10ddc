// Stand-in for MPAndroidChart (not served by any registry reached here): only what the app calls.
package com.github.mikephil.charting.components;

import android.content.res.Resources;
import android.graphics.Color;

/** Text colour and size (pixels) of a chart part. */
public class ComponentBase
{
    private int textColor = Color.BLACK;
    private float textSize = 10f * Resources.getSystem().getDisplayMetrics().density;

    public int getTextColor() { return textColor; }

    public void setTextColor(int color) { textColor = color; }

    public float getTextSize() { return textSize; }

    public void setTextSize(float size) { textSize = size; }
}
