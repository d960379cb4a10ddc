// Stand-in for MPAndroidChart (not served by any registry reached here): only what the app calls.
package com.github.mikephil.charting.components;

/** The text drawn in the plot's lower right corner; an empty text draws nothing. */
public class Description extends ComponentBase
{
    private String text = "Description Label";

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }
}
