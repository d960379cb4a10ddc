/*
 * Shows a spectrum as a line chart with a SpectrumBackground view layered behind it, keeping the
 * two in step. The host activity must implement OnFragmentInteractionListener; it is told when the
 * view exists so it can call lineChartInit, onServiceReady and plotSpectrum, which all read views
 * from the inflated layout. plotSpectrum builds chart entries from intensities and an optional
 * wavelength array, then hands the same arrays and the chart's axis ranges to the background.
 * While spectrumColorEnable is set, every zoom, drag and data refresh copies the chart's visible x
 * range into the background.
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
import com.landetor.nobisspectrometer.requireView
import kotlin.math.roundToInt

/**
 * Factor applied to the description text size when a saturated spectrum is plotted.
 */
private const val DESCRIPTION_SCALER = 4f

class SpectrumFragment : Fragment() {
    private var listener: OnFragmentInteractionListener? = null

    /**
     * Guards onServiceReady so the viewport offsets are set only on the first call.
     */
    private var isInitial = false
    /**
     * When false, gesture callbacks and plotSpectrum skip all visible-range syncing with the
     * background.
     */
    private var spectrumColorEnable = false
    private lateinit var spectrumBackground: SpectrumBackground
    /**
     * Legend label saved by lineChartInit and reused for every data set built in plotSpectrum.
     */
    private var mLabel = ""
    /**
     * Null until onCreateView runs; lineChartInit returns without doing anything while it is null.
     */
    private var spectrumChart: LineChart? = null

    fun getSpectralColorEnable() : Boolean {
        return spectrumColorEnable
    }

    fun setSpectralColorEnable(value: Boolean){
        spectrumColorEnable = value
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?{
        // The chart and the background are looked up from this layout, so both exist only once the
        // view has been inflated.
        val myView = inflater.inflate(R.layout.fragment_spetrum, container, false)
        spectrumChart = myView.findViewById(R.id.chart_spectrum_main)
        spectrumBackground = myView.findViewById(R.id.spectrum_background_main) as SpectrumBackground
        spectrumBackground.yValueString = "SPD"
        // Text size is given in dp and scaled by density, for example 16 × 2.0 = 32 px on a
        // 2.0-density screen.
        spectrumBackground.textSize = 16 * resources.displayMetrics.density
        spectrumBackground.yDecimalPlace = 5
        return myView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Signals the host that the view now exists, so calls that look up the chart or background
        // can proceed.
        listener?.onFragmentCreated()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a host that does not implement the interface fails at once with a
        // RuntimeException instead of later on a null listener.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun onFragmentCreated()
    }

    fun onServiceReady(application: Application) {
        if (isInitial) return
        val dm = application.resources.displayMetrics
        requireView().findViewById<LineChart>(R.id.chart_spectrum_main).apply {
            // Offsets are in dp (left 35, top 15, right 15, bottom 39), converted to pixels with
            // the application's density.
            setViewPortOffsets(35 * dm.density, 15 * dm.density, 15 * dm.density, 39 * dm.density)
        }
        isInitial = true
    }

    fun onSpectrumColorSwitchChanged(isChecked: Boolean){
        spectrumColorEnable = isChecked
        // Turning colouring on syncs the background to the range currently visible in the chart;
        // turning it off clears the background.
        if (isChecked){
            val right = requireView().findViewById<LineChart>(R.id.chart_spectrum_main).highestVisibleX
            val left = requireView().findViewById<LineChart>(R.id.chart_spectrum_main).lowestVisibleX
            spectrumBackground.setVisibleArea(left,right)
            spectrumBackground.update()
        }
        else
            spectrumBackground.clear()
    }

    /**
     * Reports whether the chart is zoomed by comparing the rounded visible x width with the
     * rounded axis width. For example, an axis of 400–1000 gives 600, while a visible range of
     * 450.4–700.6 gives 701 − 450 = 251, so the result is true.
     */
    fun ifLineChartScaled(): Boolean {
        val visPoints = (requireView().findViewById<LineChart>(R.id.chart_spectrum_main).highestVisibleX.roundToInt() -
                requireView().findViewById<LineChart>(R.id.chart_spectrum_main).lowestVisibleX.roundToInt())
        val totalPoints = ( requireView().findViewById<LineChart>(R.id.chart_spectrum_main).xAxis.axisMaximum.roundToInt() -
                requireView().findViewById<LineChart>(R.id.chart_spectrum_main).xAxis.axisMinimum.roundToInt())
        return visPoints != totalPoints
    }

    fun clearAllData(wavelengthArray: ShortArray?) {
        // With no wavelength array, the zero spectrum has 121 points, matching the default
        // 400–1000 nm grid in plotSpectrum.
        val cleanData = FloatArray(wavelengthArray?.size?:121)
        cleanData.apply {
            for (i in indices)
                this[i] = 0f
        }
        plotSpectrum(cleanData, wavelengthArray, false)
    }

    fun lineChartInit(label: String){
        if (spectrumChart == null)
            return

        spectrumChart?.setOnChartGestureListener(object : OnChartGestureListener {
            override fun onChartGestureStart(
                me: MotionEvent,
                lastPerformedGesture: ChartTouchListener.ChartGesture?
            ) {
                // Only records the visible range here; the background is redrawn when the gesture
                // ends or on scale.
                if (!spectrumColorEnable)
                    return
                val right = requireView().findViewById<LineChart>(R.id.chart_spectrum_main).highestVisibleX
                val left = requireView().findViewById<LineChart>(R.id.chart_spectrum_main).lowestVisibleX
                spectrumBackground.setVisibleArea(left,right)
            }

            override fun onChartGestureEnd(
                me: MotionEvent,
                lastPerformedGesture: ChartTouchListener.ChartGesture?
            ) {
                if (!spectrumColorEnable)
                    return
                val right = requireView().findViewById<LineChart>(R.id.chart_spectrum_main).highestVisibleX
                val left = requireView().findViewById<LineChart>(R.id.chart_spectrum_main).lowestVisibleX
                spectrumBackground.setVisibleArea(left,right)
                spectrumBackground.update()
                // Resets the background's x offset, which onChartTranslate accumulates during a
                // drag, once the new visible range has been applied.
                spectrumBackground.xOffset = 0f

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
                if (!spectrumColorEnable)
                    return
                val right = requireView().findViewById<LineChart>(R.id.chart_spectrum_main).highestVisibleX
                val left = requireView().findViewById<LineChart>(R.id.chart_spectrum_main).lowestVisibleX
                spectrumBackground.setVisibleArea(left,right)
                spectrumBackground.update()
            }

            override fun onChartTranslate(me: MotionEvent, dX: Float, dY: Float) {
                if (!spectrumColorEnable)
                    return
                // The sign is flipped so that the background shifts together with the dragged
                // chart content.
                spectrumBackground.translate(-dX)
            }
        })

        spectrumChart?.setOnChartValueSelectedListener(object :
            OnChartValueSelectedListener {
            override fun onNothingSelected() {
                spectrumBackground.noHighLight()
            }

            override fun onValueSelected(e: Entry, h: Highlight) {
                // Passes the selected point's wavelength and value to the background so it can
                // mark the same point.
                spectrumBackground.highLightValueSelect(e.x,e.y)
            }
        })

        val desc = Description().apply {
            text = ""
            textColor = Color.WHITE
            textSize = 4 * resources.displayMetrics.density
        }
        spectrumChart?.description = desc
        // Without deceleration, the chart stops moving when the finger lifts, so the gesture-end
        // sync sees the final range.
        spectrumChart?.isDragDecelerationEnabled = false
        // Only x zooming is allowed, so the background needs just the visible x range.
        spectrumChart?.isScaleYEnabled = false
        spectrumChart?.xAxis?.setDrawGridLines(false)
        spectrumChart?.axisRight?.setDrawGridLines(false)
        spectrumChart?.axisLeft?.setDrawGridLines(false)
        spectrumChart?.axisLeft?.axisMinimum = 0f
        spectrumChart?.xAxis?.position = XAxis.XAxisPosition.BOTTOM
        spectrumChart?.xAxis?.textColor = Color.WHITE
        spectrumChart?.xAxis?.setDrawAxisLine(true)
        spectrumChart?.xAxis?.setDrawLabels(true)
        spectrumChart?.axisLeft?.textColor = Color.WHITE
        spectrumChart?.axisRight?.setDrawLabels(false)
        spectrumChart?.legend?.textColor = Color.WHITE
        // The chart starts with a flat zero line over the 400–1000 nm range until plotSpectrum
        // replaces it.
        val entries: List<Entry> = ArrayList()
        // 121 points from 400 nm in 5 nm steps
        for (idx in 0 until 121)
            (entries as ArrayList<Entry>).add(Entry((idx * 5 + 400).toFloat(), 0f))
        mLabel = label
        val dataSet = LineDataSet(entries, label)
        dataSet.setDrawValues(false)
        dataSet.setValueTextColor(Color.WHITE)
        val lineData = LineData(dataSet)
        spectrumChart?.data = lineData
    }

    /**
     * Replaces the chart data with one point per wavelength and passes the full arrays on to the
     * background. Negative intensities are clamped to 0 in the caller's array itself, so the
     * background receives the clamped values.
     */
    fun plotSpectrum(data: FloatArray, waveLengthArray: ShortArray?, isSaturate: Boolean) {

        val entriesSpectrum: MutableList<Entry> = ArrayList()
        var updatedWavelengthArray = ShortArray(data.size)
        waveLengthArray?.let {
            for (idx in data.indices) {
                // A zero wavelength entry is left out of the chart but still stays in the array
                // given to the background.
                if (it[idx] != 0.toShort()) {
                    if (data[idx] < 0) data[idx] = 0f
                    entriesSpectrum.add(Entry(it[idx].toFloat(), data[idx]))
                }
            }
            updatedWavelengthArray = it
        } ?: run{
            updatedWavelengthArray = ShortArray(data.size)
            for (idx in data.indices) {
                updatedWavelengthArray[idx] = (idx * 5 + 400).toShort()
                if (data[idx] < 0) data[idx] = 0f
                entriesSpectrum.add(Entry(updatedWavelengthArray[idx].toFloat(), data[idx]))
            }
        }
        val dataSetSpectrum = LineDataSet(entriesSpectrum, mLabel)
        dataSetSpectrum.setDrawValues(false)
        dataSetSpectrum.setValueTextColor(Color.WHITE)
        val spectrumLineData = LineData(dataSetSpectrum)
        val desc = Description().apply {
            textColor = Color.WHITE
            text = ""
            textSize = 4 * resources.displayMetrics.density
        }
        // A saturated spectrum is drawn in red, and the description shows a notice scaled up by
        // DESCRIPTION_SCALER.
        if (isSaturate){
            dataSetSpectrum.color = Color.RED
            dataSetSpectrum.setCircleColors(*intArrayOf(Color.RED))
            with(desc) {
                text = "Spectrum Saturated"
                textSize *= DESCRIPTION_SCALER
            }
        }
        requireView().findViewById<LineChart>(R.id.chart_spectrum_main).description = desc
        requireView().findViewById<LineChart>(R.id.chart_spectrum_main).data = spectrumLineData
        requireView().findViewById<LineChart>(R.id.chart_spectrum_main).invalidate()
        spectrumBackground.setSpectrumData(updatedWavelengthArray,data)
        // The axis bounds are read after the new data is assigned, so the background is scaled to
        // the ranges of the new data.
        spectrumBackground.setParameter(requireView().findViewById<LineChart>(R.id.chart_spectrum_main).xAxis.axisMinimum,
            requireView().findViewById<LineChart>(R.id.chart_spectrum_main).xAxis.axisMaximum,
            requireView().findViewById<LineChart>(R.id.chart_spectrum_main).axisLeft.axisMinimum,
            requireView().findViewById<LineChart>(R.id.chart_spectrum_main).axisLeft.axisMaximum)
        // Refreshes the highlighted point against the new data.
        spectrumBackground.highLightValueUpdate()
        // The visible-range sync below runs only while spectral colouring is enabled.
        if (!spectrumColorEnable)
            return

        val right = requireView().findViewById<LineChart>(R.id.chart_spectrum_main).highestVisibleX
        val left = requireView().findViewById<LineChart>(R.id.chart_spectrum_main).lowestVisibleX
        spectrumBackground.setVisibleArea(left,right)
        spectrumBackground.update()
    }

    fun drawText(str: String){
        // Hands the text straight to the background to draw as its description.
        spectrumBackground.drawDescription(str)
    }

}
