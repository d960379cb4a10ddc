// Written by hand for the Kotlin Android Extensions compiler plugin, which cannot load in this
// build: the views of res/layout/fragment_spetrum.xml that the code uses, each a findViewById.
package kotlinx.android.synthetic.main.fragment_spetrum

import android.support.v4.app.Fragment
import com.github.mikephil.charting.charts.LineChart
import com.landetor.nobisspectrometer.R

val Fragment.chart_spectrum_main: LineChart get() = view!!.findViewById(R.id.chart_spectrum_main)
