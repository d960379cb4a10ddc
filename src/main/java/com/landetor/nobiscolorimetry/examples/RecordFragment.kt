/*
 * Shows a recorded spectrum as a line chart, next to its integral time and X, Y and Z values. The
 * host activity must implement the nested listener: onAttach stores it, and onCreateView binds the
 * views and then tells the host they exist. The host can then push data through recordPlot, and
 * onDetach drops the host reference.
 */
package com.landetor.nobiscolorimetry.examples

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.LineData
import com.landetor.nobiscolorimetry.R

class RecordFragment : Fragment() {
    /**
     * Set in onAttach and cleared in onDetach, so it is null only while the fragment is detached.
     */
    private var listener: OnFragmentInteractionListener? = null
    private var recordChart: LineChart? = null
    private var textIntegralTime: TextView? = null
    private var textSpectrumX: TextView? = null
    private var textSpectrumY: TextView? = null
    private var textSpectrumZ: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_record, container, false)

        recordChart = view.findViewById(R.id.record_chart_data)
        textIntegralTime = view.findViewById(R.id.text_record_integral_time_value)
        textSpectrumX = view.findViewById(R.id.text_record_spectrum_x_value)
        textSpectrumY = view.findViewById(R.id.text_record_spectrum_y_value)
        textSpectrumZ = view.findViewById(R.id.text_record_spectrum_z_value)

        // Called only after every view is bound, so a recordPlot call made from this callback
        // finds the chart and text views non-null.
        if (listener != null)
            listener!!.onFragmentViewCreated()

        return view
    }

    /**
     * Each call restyles the chart with white text and no grid lines, then replaces its data,
     * redraws it and sets the four text values.
     */
    fun recordPlot(lineData: LineData, integralTime: Int, spectrumX: Float, spectrumY: Float, spectrumZ: Float) {
        var description = Description()
        description.text = "Spectrum"
        description.textColor = Color.WHITE
        // Nothing is updated until the chart view exists
        if (recordChart != null) {
            recordChart?.setDescription(description)
            recordChart?.xAxis?.setDrawGridLines(false)
            recordChart?.xAxis?.position = XAxis.XAxisPosition.BOTTOM
            recordChart?.xAxis?.textColor = Color.WHITE
            recordChart?.xAxis?.setDrawAxisLine(true)
            recordChart?.xAxis?.setDrawLabels(true)
            recordChart?.axisLeft?.setDrawGridLines(false)
            recordChart?.axisRight?.setDrawGridLines(false)
            recordChart?.axisLeft?.textColor = Color.WHITE
            // The right axis keeps its line but not its labels, so values are read from the left
            // axis only.
            recordChart?.axisRight?.setDrawLabels(false)
            recordChart?.legend?.textColor = Color.WHITE
            recordChart?.data = lineData
            recordChart?.invalidate()
            // Numbers are shown through toString, so 120 becomes "120" and 0.5f becomes "0.5".
            textIntegralTime?.text = integralTime.toString()
            textSpectrumX?.text = spectrumX.toString()
            textSpectrumY?.text = spectrumY.toString()
            textSpectrumZ?.text = spectrumZ.toString()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A context without the interface makes attach fail with a RuntimeException.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
        fun onFragmentViewCreated()
    }
}
