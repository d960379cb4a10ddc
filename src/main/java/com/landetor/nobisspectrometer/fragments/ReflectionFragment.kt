/*
 * Shows a reflectance spectrum on a line chart drawn over a SpectrumBackground view, which is set
 * up with labels and text size when the layout is inflated. The host activity must implement
 * OnFragmentInteractionListener and is notified each time the fragment starts. The chart's gesture
 * listeners copy the chart's visible wavelength range, pan offset and selected point to the
 * background, but only while spectrumColorEnable is true. Every public method reaches the chart
 * through view!!, so it must be called only between onCreateView and the destruction of the view.
 */
package com.landetor.nobisspectrometer.fragments

import android.app.Application
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture
import com.github.mikephil.charting.listener.OnChartGestureListener
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.landetor.nobiscolorimetry.ciediagrams.SpectrumBackground
import com.landetor.nobisspectrometer.R
import kotlin.math.roundToInt

class ReflectionFragment : Fragment() {
    /**
     * The host activity, set in onAttach and cleared in onDetach; it is non-null only while the
     * fragment is attached.
     */
    private var listener: OnFragmentInteractionListener? = null
    private lateinit var spectrumBackground: SpectrumBackground
    /**
     * Nullable because the cast below yields null when the layout has no such view; lineChartInit
     * then does nothing.
     */
    private var spectrumChart: LineChart? = null
    /**
     * Gates every gesture handler, so the background stays as it is unless this is true.
     */
    private var spectrumColorEnable: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_reflection, container, false)
        spectrumChart = view.findViewById<LineChart>(R.id.chart_reflection_main)
        spectrumBackground =
                view.findViewById<SpectrumBackground>(R.id.reflection_background_main)
        spectrumBackground.yValueString = "Reflectance"
        // The 16 is scaled by screen density into pixels, so a density of 2 gives a text size of
        // 32.
        spectrumBackground.textSize = 16f * resources.displayMetrics.density
        spectrumBackground.yDecimalPlace = 4
        return view
    }

    override fun onStart() {
        super.onStart()
        if (listener != null) {
            listener!!.onReflectionFragmentCreated()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            // Failing here means the listener is always set once attachment succeeds.
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun onReflectionFragmentCreated()
    }

    /**
     * Converts density-independent margins to pixels. At density 3, the left, top, right and
     * bottom offsets become 105, 45, 45 and 117. The application is used only to read that
     * density.
     */
    fun onServiceReady(application: Application) {
        val density: Float = application.getResources().getDisplayMetrics().density
        view!!.findViewById<LineChart>(R.id.chart_reflection_main).setViewPortOffsets(
            35 * density,
            15 * density,
            15 * density,
            39 * density
        )
    }

    /**
     * Replaces the chart caption with white text sized 4 × density, then redraws.
     */
    fun changeChartDescription(text: String) {
        val description = Description()
        description.text = text
        description.textColor = Color.WHITE
        description.textSize = 4 * resources.displayMetrics.density
        view!!.findViewById<LineChart>(R.id.chart_reflection_main).description = description
        view!!.findViewById<LineChart>(R.id.chart_reflection_main).invalidate()
    }

    /**
     * Compares the rounded visible x span with the rounded full axis span. With an axis of 400 to
     * 1000 (span 600) and a view of 500 to 700 (span 200), it returns true. Panning alone keeps
     * the span the same, so it still returns false.
     */
    fun ifLineChartScaled(): Boolean {
        return view!!.findViewById<LineChart>(R.id.chart_reflection_main).highestVisibleX
            .roundToInt() - view!!.findViewById<LineChart>(R.id.chart_reflection_main).lowestVisibleX
            .roundToInt() != view!!.findViewById<LineChart>(R.id.chart_reflection_main).xAxis.axisMaximum.roundToInt() - view!!.findViewById<LineChart>(
            R.id.chart_reflection_main
        ).xAxis.axisMinimum.roundToInt()
    }

    /**
     * A null wavelength array gives 121 zeros, which plotSpectrum places at 400 to 1000 nm.
     * Otherwise one zero is made per wavelength. The plot is never marked saturated.
     */
    fun clearAllData(wavelengthArray: ShortArray?) {
        val dataArr = FloatArray(wavelengthArray?.size ?: 121)
        for (i in dataArr.indices) {
            dataArr[i] = 0F
        }
        plotSpectrum(dataArr, wavelengthArray, false)
    }

    fun lineChartInit() {
        if (spectrumChart == null) {
            return
        }
        spectrumChart?.setOnChartGestureListener(object : OnChartGestureListener {
            override fun onChartGestureStart(
                me: MotionEvent,
                lastPerformedGesture: ChartGesture?
            ) {
                // The same early return in each handler makes gesture sync depend entirely on
                // spectrumColorEnable.
                if (!spectrumColorEnable) {
                    return
                }
                val front: Float = view!!.findViewById<LineChart>(R.id.chart_reflection_main)
                    .getLowestVisibleX()
                val end: Float = view!!.findViewById<LineChart>(R.id.chart_reflection_main)
                    .getHighestVisibleX()
                // Hands the chart's current visible range to the background at the start of the
                // gesture.
                view!!.findViewById<SpectrumBackground>(R.id.reflection_background_main)
                    .setVisibleArea(front, end)
            }

            override fun onChartGestureEnd(me: MotionEvent, lastPerformedGesture: ChartGesture?) {
                if (!spectrumColorEnable) {
                    return
                }
                val end: Float = view!!.findViewById<LineChart>(R.id.chart_reflection_main)
                    .getHighestVisibleX()
                val front: Float = view!!.findViewById<LineChart>(R.id.chart_reflection_main)
                    .getLowestVisibleX()
                view!!.findViewById<SpectrumBackground>(R.id.reflection_background_main)
                    .setVisibleArea(front, end)
                // Redraws the background for the final range, then clears the offset built up by
                // translate calls during the drag.
                view!!.findViewById<SpectrumBackground>(R.id.reflection_background_main)
                    .update()
                view!!.findViewById<SpectrumBackground>(R.id.reflection_background_main)
                    .xOffset = 0F
            }

            override fun onChartLongPressed(me: MotionEvent?) {}
            override fun onChartDoubleTapped(me: MotionEvent?) {}
            override fun onChartSingleTapped(me: MotionEvent?) {}
            override fun onChartFling(
                me1: MotionEvent?,
                me2: MotionEvent?,
                velocityX: Float,
                velocityY: Float
            ) {
            }

            override fun onChartScale(me: MotionEvent, scaleX: Float, scaleY: Float) {
                if (!spectrumColorEnable) {
                    return
                }
                val end: Float = view!!.findViewById<LineChart>(R.id.chart_reflection_main)
                    .getHighestVisibleX()
                val front: Float = view!!.findViewById<LineChart>(R.id.chart_reflection_main)
                    .getLowestVisibleX()
                // Runs on every scale step, so the background follows the zoom as it happens.
                view!!.findViewById<SpectrumBackground>(R.id.reflection_background_main)
                    .setVisibleArea(front, end)
                view!!.findViewById<SpectrumBackground>(R.id.reflection_background_main)
                    .update()
            }

            override fun onChartTranslate(me: MotionEvent, dX: Float, dY: Float) {
                if (!spectrumColorEnable) {
                    return
                }
                // Shifts the background by the opposite of the finger's horizontal movement.
                view!!.findViewById<SpectrumBackground>(R.id.reflection_background_main)
                    .translate(-dX)
            }
        })
        spectrumChart?.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
            override fun onValueSelected(e: Entry, h: Highlight) {
                // Marks the picked entry on the background by its wavelength and reflectance.
                view!!.findViewById<SpectrumBackground>(R.id.reflection_background_main)
                    .highLightValueSelect(e.x, e.y)
            }

            override fun onNothingSelected() {
                view!!.findViewById<SpectrumBackground>(R.id.reflection_background_main)
                    .noHighLight()
            }
        })
        val description = Description()
        description.text = ""
        description.textColor = Color.WHITE
        description.textSize = 4 * resources.displayMetrics.density
        spectrumChart?.description = description
        // With deceleration off, the chart stops when the finger lifts, so the range read in
        // onChartGestureEnd is final.
        spectrumChart?.isDragDecelerationEnabled = false
        // Only horizontal zoom is allowed, which keeps the 0 to 1.2 reflectance scale set below.
        spectrumChart?.isScaleYEnabled = false
        val xAxis: XAxis? = spectrumChart?.xAxis
        xAxis?.setDrawGridLines(false)
        spectrumChart?.axisRight?.setDrawGridLines(false)
        spectrumChart?.axisLeft?.setDrawGridLines(false)
        spectrumChart?.axisLeft?.axisMinimum = 0f
        spectrumChart?.axisLeft?.axisMaximum = 1.2f
        xAxis?.position = XAxis.XAxisPosition.BOTTOM
        xAxis?.textColor = Color.WHITE
        xAxis?.setDrawAxisLine(true)
        xAxis?.setDrawLabels(true)
        spectrumChart?.axisLeft?.textColor = Color.WHITE
        spectrumChart?.axisRight?.setDrawLabels(false)
        spectrumChart?.legend?.textColor = Color.WHITE
        val valueSet1: MutableList<Entry> = ArrayList()

        // 121 points from 400 nm in 5 nm steps
        for (i in 0 until 121) {
            // The last point, i = 120, falls at 1000 nm; all values start at zero.
            valueSet1.add(Entry((i * 5 + 400).toFloat(), 0f))
        }
        val dataSet = LineDataSet(valueSet1, getString(R.string.text_reflection_label))
        dataSet.setDrawValues(false)
        dataSet.valueTextColor = Color.WHITE
        val data = LineData(dataSet)
        spectrumChart?.setData(data)
    }


    /**
     * Builds one entry per sample and then replaces the chart's data and caption. A non-null
     * waveAr is read at each index of data, so it must be at least as long as data.
     */
    fun plotSpectrum(data: FloatArray, waveAr: ShortArray?, isSaturate: Boolean) {
        val valueSet1: MutableList<Entry> = ArrayList()
        // Filled and used only when no wavelengths are given.
        val waveArray = ShortArray(data.size)
        if (waveAr != null) {
            for (i in data.indices) {
                // Samples with a zero wavelength are dropped, so the plot may have fewer points
                // than data.
                if (waveAr[i].toInt() == 0) {
                    continue
                }
                if (data[i] < 0) {
                    // Clamps negative readings in place, which also changes the caller's array.
                    data[i] = 0F
                }
                valueSet1.add(
                    Entry(
                        waveAr[i].toFloat(),
                        data[i]
                    )
                )
            }
        } else {
            for (i in data.indices) {
                // Falls back to the 5 nm grid starting at 400, so i = 3 maps to 415 nm.
                waveArray[i] = (i * 5 + 400).toShort()
                if (data[i] < 0) {
                    data[i] = 0F
                }
                valueSet1.add(
                    Entry(
                        waveArray[i].toFloat(),
                        data[i]
                    )
                )
            }
        }

        val dataSet = LineDataSet(valueSet1, getString(R.string.text_reflection_label))
        dataSet.setDrawValues(false)
        dataSet.valueTextColor = Color.WHITE
        // This local shadows the data parameter from here on.
        val data = LineData(dataSet)
        val description = Description()
        description.textColor = Color.WHITE
        description.text = ""
        description.textSize = 4 * resources.displayMetrics.density
        // A saturated spectrum is drawn in red and captioned at four times the normal size, that
        // is, 16 × density.
        if (isSaturate) {
            dataSet.color = Color.RED
            dataSet.setCircleColors(Color.RED)
            description.text = "Spectrum Saturated"
            description.textSize = 4 * description.textSize
        }
        // The caption is replaced on every call, so a saturation notice disappears as soon as a
        // normal spectrum is plotted.
        view!!.findViewById<LineChart>(R.id.chart_reflection_main).description = description
        view!!.findViewById<LineChart>(R.id.chart_reflection_main).setData(data)
        view!!.findViewById<LineChart>(R.id.chart_reflection_main).invalidate()
    }


}
