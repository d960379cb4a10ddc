// Stand-in for MPAndroidChart (not served by any registry reached here): only what the app calls.
package com.github.mikephil.charting.components;

/** The labels of the data sets, each beside a box of its colour, under the plot. */
public class Legend extends ComponentBase
{
}
