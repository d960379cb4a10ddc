/*
 * Shows a spectrum as a line chart and keeps a colour background view lined up with the chart's
 * visible wavelength range. The host activity must implement the listener interface, and it is
 * told once the view exists so that it can call lineChartInit and, later, onServiceReady.
 * plotSpectrum scales raw readings into weighted values for 400–700 nm, plots them and passes the
 * same arrays and the chart's axis bounds to the background. While spectralColorEnable is on,
 * gesture callbacks and each new plot pass the chart's lowest and highest visible X to the
 * background, so its colouring follows pans and zooms.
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
import com.github.mikephil.charting.listener.ChartTouchListener
import com.github.mikephil.charting.listener.OnChartGestureListener
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.landetor.nobiscolorimetry.ciediagrams.SpectrumBackground
import com.landetor.nobisspectrometer.R
import kotlinx.android.synthetic.main.fragment_spetrum.*
import kotlin.math.roundToInt

class PhotonFragment : Fragment() {
    /**
     * Gates all background syncing: while false, gesture callbacks return early and plotSpectrum
     * skips the visible-area update.
     */
    var spectralColorEnable = false
    private var listener: OnFragmentInteractionListener? = null
    /**
     * Set by onServiceReady so that the viewport offsets are applied only on the first call.
     */
    private var isInitial = false
    private var spectrumChart: LineChart? = null
    /**
     * Assigned in onCreateView, so any method that touches it before the view is inflated throws.
     */
    private lateinit var spectrumBackground: SpectrumBackground

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_spetrum, container, false)
        this.spectrumChart = view.findViewById(R.id.chart_spectrum_main) as LineChart
        spectrumBackground = view.findViewById(R.id.spectrum_background_main)
        spectrumBackground.yValueString = "PPFD"
        spectrumBackground.textSize = 16f * resources.displayMetrics.density
        spectrumBackground.yDecimalPlace = 5
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // onAttach has already stored the listener by this point, so the host learns that the
        // chart views are ready to configure.
        listener?.onPhotonFragmentCreated()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            // Attaching to a host that lacks the callback fails at once rather than leaving the
            // ready notification unsent.
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun onPhotonFragmentCreated()
    }

    fun onServiceReady(application: Application) {

        // Repeat calls return here, so the offsets are set only once.
        if (isInitial) {
            return
        }
        val density = application.resources.displayMetrics.density
        // Offsets are given in dp and scaled to pixels: at density 2 the left, top, right and
        // bottom offsets become 70, 30, 30 and 78 px.
        val densityOffset = 15*density
        val densityLOffset = 35*density
        val densityBOffset = 39*density
        chart_spectrum_main.setViewPortOffsets(densityLOffset,densityOffset,densityOffset,densityBOffset)
        isInitial = true
    }

    fun onSpectrumColorSwitchChanged(isChecked: Boolean) {
        spectralColorEnable = isChecked
        if (isChecked) {
            // Turning colouring on redraws the background at once for the current zoom; turning it
            // off clears it.
            val rightEdge: Float = chart_spectrum_main.highestVisibleX
            val leftEdge: Float = chart_spectrum_main.lowestVisibleX
            spectrumBackground.setVisibleArea(leftEdge, rightEdge)
            spectrumBackground.update()
        } else {
            spectrumBackground.clear()
        }
    }

    /**
     * Compares the rounded visible span with the full axis span. For example, showing 450–650 on a
     * 400–1000 axis gives 200 against 600, so it returns true.
     */
    fun ifLineChartScaled(): Boolean {

        val highXAxis: Int = chart_spectrum_main.highestVisibleX.roundToInt()
        val lowXAxis: Int = chart_spectrum_main.lowestVisibleX.roundToInt()
        return highXAxis - lowXAxis != chart_spectrum_main.xAxis.axisMaximum.roundToInt() - chart_spectrum_main.xAxis.axisMinimum.roundToInt()
    }

    fun clearAllData(wavelengthArray: ShortArray?) {
        // Without a wavelength array this falls back to 121 points, the same count as the
        // generated 400–1000 nm grid in 5 nm steps.
        var irradianceArray = FloatArray(wavelengthArray?.size ?: 121)
        for (index in irradianceArray.indices) {
            irradianceArray[index] = 0f
        }
        plotSpectrum(irradianceArray, wavelengthArray, false)
    }

    fun lineChartInit() {
        // Does nothing unless onCreateView has already stored the chart.
        this.spectrumChart?.let {
            spectrumChart?.setOnChartGestureListener(object : OnChartGestureListener {
                override fun onChartGestureStart(me: MotionEvent, lastPerformedGesture: ChartTouchListener.ChartGesture?) {
                    if (!spectralColorEnable)
                        return
                    // Records where the visible range starts before a gesture, so that later
                    // translate offsets are applied relative to it.
                    val leftEdge = chart_spectrum_main.lowestVisibleX
                    val rightEdge = chart_spectrum_main.highestVisibleX
                    spectrumBackground.setVisibleArea(leftEdge, rightEdge)
                }

                override fun onChartGestureEnd(me: MotionEvent, lastPerformedGesture: ChartTouchListener.ChartGesture?) {
                    if (!spectralColorEnable)
                        return
                    val rightEdge: Float = chart_spectrum_main.highestVisibleX
                    val leftEdge: Float = chart_spectrum_main.lowestVisibleX
                    spectrumBackground.setVisibleArea(leftEdge, rightEdge)
                    spectrumBackground.update()
                    // At the end of a gesture the background is rebuilt for the new range, so the
                    // pixel offset built up during translate is reset.
                    spectrumBackground.xOffset = 0f
                }

                override fun onChartDoubleTapped(me: MotionEvent?) {

                }

                override fun onChartTranslate(me: MotionEvent, dX: Float, dY: Float) {
                    if (!spectralColorEnable)
                        return
                    // Shifts the background opposite to the finger's delta while dragging, without
                    // a full rebuild.
                    spectrumBackground.translate(-dX)
                }

                override fun onChartSingleTapped(me: MotionEvent?) {

                }

                override fun onChartFling(me1: MotionEvent?, me2: MotionEvent?, velocityX: Float, velocityY: Float) {

                }

                override fun onChartScale(me: MotionEvent, scaleX: Float, scaleY: Float) {
                    if (!spectralColorEnable)
                        return

                    val rightEdge: Float = chart_spectrum_main.highestVisibleX
                    val leftEdge: Float = chart_spectrum_main.lowestVisibleX
                    // Zooming changes the visible range itself, so the background is rebuilt on
                    // every scale step.
                    spectrumBackground.setVisibleArea(leftEdge, rightEdge)
                    spectrumBackground.update()
                }

                override fun onChartLongPressed(me: MotionEvent?) {

                }

            })
            spectrumChart?.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
                override fun onNothingSelected() {
                    // Keeps the background's highlight marker in step with the chart's selected
                    // point.
                    spectrumBackground.noHighLight()
                }

                override fun onValueSelected(e: Entry, h: Highlight) {
                    spectrumBackground.highLightValueSelect(e.x, e.y)
                }

            })
            val description = Description()
            description.setText("")
            description.setTextColor(Color.WHITE)
            description.setTextSize(4f * resources.displayMetrics.density)
            it.description = description
            // With deceleration off, no fling movement follows onChartGestureEnd and leaves the
            // background out of step.
            it.setDragDecelerationEnabled(false)
            it.setScaleYEnabled(false)
            val x = it.xAxis
            x.setDrawGridLines(false)
            it.axisRight?.setDrawGridLines(false)
            it.axisLeft?.setDrawGridLines(false)
            it.axisLeft?.axisMinimum = 0f
            x.position = XAxis.XAxisPosition.BOTTOM
            x.textColor = Color.WHITE
            x.setDrawAxisLine(true)
            x.setDrawLabels(true)
            it.axisLeft?.textColor = Color.WHITE
            it.axisRight?.setDrawLabels(false)
            it.legend?.textColor = Color.WHITE
            val defValue = ArrayList<Entry>()
            // Placeholder of 121 zero points from 400 to 1000 nm, so the axes have a range before
            // any real data arrives.
            for (i in 0..120) {
                defValue.add(Entry((i * 5 + 400).toFloat(), 0f))
            }
            val set1: LineDataSet
            set1 = LineDataSet(defValue, getString(R.string.text_ppfd_label))
            set1.setDrawValues(false)
            set1.valueTextColor = Color.WHITE
            val lineData = LineData(set1)
            it.data = lineData
        }
    }

    /**
     * Clamps negative readings to zero in the caller's dataOrigin array itself, not in a copy, and
     * builds weighted values in data. wArray holds the wavelength for each index and is sent to
     * the background together with data.
     */
    fun plotSpectrum(dataOrigin: FloatArray, waveLengthArray: ShortArray?, isSaturate: Boolean) {

        val values = ArrayList<Entry>()
        var wArray = ShortArray(dataOrigin.size)
        var data = FloatArray(dataOrigin.size)
        var photonsInLight = 0f
        if (waveLengthArray != null) {
            for (index in data.indices) {
                // Indexes whose wavelength is 0 are skipped. Their data stays 0 and no chart entry
                // is added, but the 0 remains in wArray.
                if (waveLengthArray[index] == 0.toShort()) continue
                if (dataOrigin[index] < 0) {
                    dataOrigin[index] = 0f
                }
                // Each reading is multiplied by 0.01 × 0.836 × wavelength, and values outside
                // 400–700 nm are set to 0. For example, a reading of 10 at 500 nm gives 10 × 0.01
                // × 0.836 × 500 = 41.8.
                data[index] = if (waveLengthArray[index] in 400..700) dataOrigin[index] * 0.01f * 0.836f * waveLengthArray[index] else 0f
                photonsInLight += data[index]
                values.add(Entry(waveLengthArray[index].toFloat(), data[index]))
            }
            wArray = waveLengthArray

        } else
            for (index in data.indices) {
                // Without given wavelengths, index i maps to 400 + 5i, so index 60 is 700 nm and
                // every later index is plotted as 0.
                wArray[index] = (index * 5 + 400).toShort()
                if (dataOrigin[index] < 0) {
                    dataOrigin[index] = 0f
                }
                data[index] = if (wArray[index] > 700) 0f else dataOrigin[index] * 0.01f * 0.836f * wArray[index]
                photonsInLight += data[index]
                values.add(Entry(wArray[index].toFloat(), data[index]))
            }

        val set1: LineDataSet
        set1 = LineDataSet(values, getString(R.string.text_ppfd_label))

        set1.setDrawValues(false);
        set1.valueTextColor = Color.WHITE
        val lineData = LineData(set1)
        val description = Description()
        description.textColor = Color.WHITE
        description.setText("")
        description.textSize = 4f * resources.displayMetrics.density

        // A saturated reading is shown with a red line and an enlarged "Spectrum Saturated"
        // caption in place of the empty description.
        if (isSaturate) {
            set1.color = Color.RED
            set1.setCircleColors(Color.RED)
            description.setText("Spectrum Saturated")
            description.textSize = description.textSize * 4f
        }

        chart_spectrum_main.description = description
        chart_spectrum_main.data = lineData
        chart_spectrum_main.invalidate()
        spectrumBackground.setSpectrumData(wArray, data)
        // The axis bounds are read only after the new data has been assigned, so the background is
        // scaled to the ranges of this plot.
        val leftChartBorder = chart_spectrum_main.xAxis.axisMinimum
        val rightChartBorder = chart_spectrum_main.xAxis.axisMaximum
        val lowerChartBorder = chart_spectrum_main.axisLeft.axisMinimum
        val highChartBorder = chart_spectrum_main.axisLeft.axisMaximum
        spectrumBackground.setParameter(leftChartBorder, rightChartBorder, lowerChartBorder, highChartBorder)
        // Moves any existing highlight marker to the refreshed data.
        spectrumBackground.highLightValueUpdate()

        if (!spectralColorEnable) {
            return
        }
        val rightEdge: Float = chart_spectrum_main.highestVisibleX
        val leftEdge: Float = chart_spectrum_main.lowestVisibleX
        spectrumBackground.setVisibleArea(leftEdge, rightEdge)
        spectrumBackground.update()

    }

     fun drawText(str:String){
        // Passes the text straight to the background view, which draws it.
        spectrumBackground.drawDescription(str)
    }
}
