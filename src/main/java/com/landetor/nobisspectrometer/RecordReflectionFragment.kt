/*
 * Shows one stored reflection measurement. plotAll parses the saved ", "-separated wavelength,
 * sample, white and black arrays, turns them into clamped reflectance, and plots it on the
 * reflectance chart. When the first wavelength lies in 0..400, it also plots the D65-weighted
 * spectrum and draws XYZ on the CIE 1931, 1976 and Lab diagrams; otherwise those views are hidden.
 * onCreateView must run first, because it binds the lateinit views and sets up both charts. Their
 * gesture and selection listeners keep each SpectrumBackground in step with the visible range and
 * let only one chart hold a highlight at a time.
 */
package com.landetor.nobisspectrometer

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.support.constraint.ConstraintLayout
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
import com.landetor.nobiscolorimetry.ciediagrams.CIE1931
import com.landetor.nobiscolorimetry.ciediagrams.CIE1976
import com.landetor.nobiscolorimetry.ciediagrams.CIELab
import com.landetor.nobiscolorimetry.ciediagrams.SpectrumBackground
import com.landetor.nobiscolorimetry.colorimetry.IlluminantData
import com.landetor.nobisspectrometer.customs.CustomScroll
import com.landetor.nobisspectrometer.nobisdatabase.SpectrumData

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RecordReflectionFragment : Fragment() {

    /**
     * Toggled by chart selection: scrolling is turned off while a value is highlighted so that a
     * drag inspects the chart instead of moving the page, and it is turned back on when the
     * selection clears.
     */
    private var scroll: CustomScroll? = null
    private var recordChartReflectance: LineChart? = null
    private var recordChartD65Spectrum: LineChart? = null
    /**
     * These lateinit views are bound in onCreateView; reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var spectrumBackgroundReflectance: SpectrumBackground
    private lateinit var spectrumBackgroundD65Spectrum: SpectrumBackground
    private lateinit var cie1931 : CIE1931
    private lateinit var cieLuv : CIE1976
    private lateinit var cieLab : CIELab
    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is not
     * attached.
     */
    private var listener: OnFragmentInteractionListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_record_reflection, container, false)

        scroll = view.findViewById(R.id.record_reflection_scroll)
        recordChartReflectance = view.findViewById(R.id.record_chart_reflectance_data)
        recordChartD65Spectrum = view.findViewById(R.id.record_chart_data_d65_spectrum)
        spectrumBackgroundReflectance = view.findViewById(R.id.reflectance_background_record_data)
        spectrumBackgroundD65Spectrum = view.findViewById(R.id.spectrum_background_record_data_D65)
        cie1931 = view.findViewById(R.id.record_reflectance_cie1931)
        cieLuv = view.findViewById(R.id.record_reflectance_cieLuv)
        cieLab = view.findViewById(R.id.record_reflectance_cieLab)


        // The offsets are written in dp and multiplied by the screen density to get pixels; for
        // example, at density 2.0 the left offset is 35 * 2 = 70 px. context!! throws if the
        // fragment has no context.
        val resources : Resources = context!!.resources
        val scale = resources.displayMetrics.density
        val topSpace = 15 * scale
        val bottomSpace = 39 * scale
        val leftSpace = 35 * scale
        val rightSpace = 15 * scale

        // Both charts get identical offsets, so their plot areas have the same size and position
        // within their views.
        recordChartReflectance?.setViewPortOffsets(leftSpace,topSpace,rightSpace,bottomSpace)
        recordChartD65Spectrum?.setViewPortOffsets(leftSpace,topSpace,rightSpace,bottomSpace)

        spectrumBackgroundReflectance.yValueString = "Reflectance"
        spectrumBackgroundD65Spectrum.yValueString = "SPD"
        spectrumBackgroundD65Spectrum.drawDescription(getString(R.string.text_reflection_spd))


        // Each chart is passed the other as disableChart, so selecting a value on one clears any
        // highlight on the other.
        lineChartInit(recordChartReflectance,spectrumBackgroundReflectance,recordChartD65Spectrum)
        lineChartInit(recordChartD65Spectrum,spectrumBackgroundD65Spectrum,recordChartReflectance)

        // 16 dp becomes 32 px at density 2.0, and that same pixel size is used for the three
        // diagrams and both backgrounds.
        val textSize = 16f//text size in dp
        cie1931.textSize = textSize * resources.displayMetrics.density
        cieLuv.textSize = textSize * resources.displayMetrics.density
        cieLab.textSize = textSize * resources.displayMetrics.density
        cieLab.showText = true

        spectrumBackgroundReflectance.textSize = textSize * resources.displayMetrics.density
        spectrumBackgroundD65Spectrum.textSize = textSize * resources.displayMetrics.density

        spectrumBackgroundReflectance.yDecimalPlace = 5
        spectrumBackgroundD65Spectrum.yDecimalPlace = 5

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tapping the section itself drops the highlights on both charts and re-enables page
        // scrolling.
        val recordReflectionSection = requireView().findViewById<ConstraintLayout>(R.id.record_reflection_section)

        recordReflectionSection.setOnClickListener{
            clearAllHighlight()
        }
        // The refresh is posted to the main thread after a 10 ms delay instead of running inline,
        // and the host is told the view is ready only after both charts have been redrawn.
        GlobalScope.launch(Dispatchers.Main) {
            delay(10)

            recordChartReflectance?.notifyDataSetChanged()
            recordChartReflectance?.invalidate()

            recordChartD65Spectrum?.notifyDataSetChanged()
            recordChartD65Spectrum?.invalidate()

            listener?.onRecordReflectionFragmentViewCreated()
        }

    }


    /**
     * Both charts are dereferenced with !!, so this must only be called after onCreateView has
     * bound them. Each field must be a list joined by exactly ", "; any element that fails toShort
     * or toFloat throws NumberFormatException.
     */
    fun plotAll(spectrumData : SpectrumData){
        // Parse each comma-separated field into an array
        val wavelengthArray = spectrumData.wavelength.split(", ").map { it.toShort() }.toShortArray()
        val spectrumArray = spectrumData.spectrum.split(", ").map { it.toFloat() }.toFloatArray()
        val whiteCorrectionSpectrum = spectrumData.whiteCorrectionSpectrum.split(", ").map { it.toFloat() }.toFloatArray()
        val blackCorrectionSpectrum = spectrumData.blackCorrectionSpectrum.split(", ").map { it.toFloat() }.toFloatArray()

        // reflectance relative to the white reference
        val whiteSubWhite = getReflection(whiteCorrectionSpectrum,whiteCorrectionSpectrum,blackCorrectionSpectrum)
        val ref = getReflection(spectrumArray,whiteCorrectionSpectrum,blackCorrectionSpectrum)

        // d65
        val reflectionD65 = IlluminantData.multiplyD65(ref, wavelengthArray[0])

        //get XYZ
        val xyz = IlluminantData.getXYZFromD65timesReflection(ref)
        // whiteSubWhite comes from passing the white spectrum through the same formula, which
        // gives 1 wherever white exceeds black and 0 elsewhere; its XYZ becomes the Lab reference
        // white below.
        val xyzWhiteReference = IlluminantData.getXYZFromD65timesReflection(whiteSubWhite)

        // Only the exact string "yes" marks the spectrum as saturated; any other value, including
        // a different letter case, does not.
        val saturation : Boolean = spectrumData.isSaturate == "yes"


        plotSpectrumData(ref,wavelengthArray,saturation,recordChartReflectance!!,spectrumBackgroundReflectance)
        // The D65 chart and the colour diagrams are filled only when the first wavelength is
        // between 0 and 400 inclusive. For example, a range starting at 380 qualifies, while one
        // starting at 450 hides them all.
        if(wavelengthArray[0] in 0..400){
            plotSpectrumData(reflectionD65,wavelengthArray,saturation,recordChartD65Spectrum!!,spectrumBackgroundD65Spectrum)
            // %.0f rounds each tristimulus value to a whole number, formatted with the default
            // locale.
            val xyzStr =
                "X: " + String.format("%.0f", xyz[0].toFloat()) +
                        "\nY: " + String.format("%.0f", xyz[1].toFloat()) +
                        "\nZ: " + String.format("%.0f", xyz[2].toFloat())
            cie1931.drawDescription(xyzStr+"\n"+getString(R.string.text_d65_illuminant))
            cie1931.drawData(xyz[0].toFloat(),xyz[1].toFloat(),xyz[2].toFloat())

            cieLuv.drawDescription(getString(R.string.text_d65_illuminant))
            cieLuv.drawData(xyz[0].toFloat(),xyz[1].toFloat(),xyz[2].toFloat())

            // The Lab reference white is set before drawData, so the sample's XYZ is measured
            // against the white calibration.
            cieLab.setReferenceXYZ(xyzWhiteReference[0].toFloat(),xyzWhiteReference[1].toFloat(),xyzWhiteReference[2].toFloat())
            cieLab.drawDescription(getString(R.string.text_d65_illuminant))
            cieLab.drawData(xyz[0].toFloat(),xyz[1].toFloat(),xyz[2].toFloat())
        }
        else{
            recordChartD65Spectrum?.visibility = View.INVISIBLE
            spectrumBackgroundD65Spectrum.visibility = View.INVISIBLE
            cie1931.visibility = View.INVISIBLE
            cieLuv.visibility = View.INVISIBLE
            cieLab.visibility = View.INVISIBLE
        }
    }

    /**
     * For each index, this computes (sample - black) / (white - black) and clamps the result to
     * [0, 1]. For example, sample 60, white 100 and black 20 give 40 / 80 = 0.5. Sample 150 gives
     * 1.625, which is clamped to 1. White equal to black gives 0 instead of dividing by zero. The
     * white and black arrays must be at least as long as spectrumAr, or indexing throws.
     */
    private fun getReflection(spectrumAr:FloatArray, whiteCorrectionSpectrumAr:FloatArray, blackCorrectionSpectrumAr:FloatArray):FloatArray{
        val reflection = FloatArray(spectrumAr.size)
        for (i in spectrumAr.indices){
            // no white reference but a signal: treat as full reflection
            if(whiteCorrectionSpectrumAr[i] == 0.0f && spectrumAr[i] != 0.0f) reflection[i] = 1.0f
            else if(whiteCorrectionSpectrumAr[i] - blackCorrectionSpectrumAr[i] <= 0.0f) reflection[i] = 0.0f
            else reflection[i] =
                (spectrumAr[i]-blackCorrectionSpectrumAr[i])/(whiteCorrectionSpectrumAr[i]-blackCorrectionSpectrumAr[i])

            // clamp to [0, 1]
            if(reflection[i] >1.0f) reflection[i] = 1.0f
            else if (reflection[i] < 0.0f) reflection[i] = 0.0f
        }
        return reflection
    }

    /**
     * Rebuilds the chart's data from scratch, pairing each wavelength as x with its value as y, so
     * wavelength needs at least as many entries as spectrum. descriptionStr defaults to empty, and
     * both callers here leave it that way.
     */
    private fun plotSpectrumData(spectrum: FloatArray, wavelength: ShortArray, isSaturate: Boolean ,spectrumChart:LineChart,spectrumBackground : SpectrumBackground, descriptionStr : String = "") {

        // Create a list of entries for the chart
        val entries = ArrayList<Entry>()

        for (i in spectrum.indices) {
            entries.add(Entry(wavelength[i].toFloat(), spectrum[i]))
        }

        // Create a LineDataSet with the entries
        var dataSet = LineDataSet(entries, "Spectrum 1")
        // The legend label is chosen by the chart's view id, so a chart with any other id keeps
        // the "Spectrum 1" label.
        if(spectrumChart.id == R.id.record_chart_reflectance_data){
            dataSet = LineDataSet(entries, getString(R.string.text_reflection_label))
        }
        else if (spectrumChart.id == R.id.record_chart_data_d65_spectrum){
            dataSet = LineDataSet(entries, getString(R.string.text_reflection_spd))
        }
        dataSet.setValueTextColor(Color.WHITE)
        val lineData = LineData(dataSet)

        val description = Description()
        description.textColor = Color.WHITE
        description.text = descriptionStr
        description.textSize = 4f * resources.displayMetrics.density

        // A saturated spectrum turns the line and circles red and replaces the description with a
        // warning enlarged fourfold from the base size.
        if (isSaturate){
            dataSet.color = Color.RED
            dataSet.setCircleColors(Color.RED)
            description.text = "Spectrum Saturated"
            description.textSize *= 4f
        }
        dataSet.setDrawValues(false)
        spectrumChart.description = description
        spectrumChart.data = lineData

        spectrumChart.invalidate()
        spectrumChart.description = description

        val xAxisChart = spectrumChart.xAxis
        xAxisChart.setDrawGridLines(false)
        xAxisChart.position = XAxis.XAxisPosition.BOTTOM
        xAxisChart.textColor = Color.WHITE
        xAxisChart.setDrawAxisLine(true)
        xAxisChart.setDrawLabels(true)

        spectrumChart.axisLeft.setDrawGridLines(false)
        spectrumChart.axisRight.setDrawGridLines(false)

        val leftAxis = spectrumChart.axisLeft
        leftAxis.textColor = Color.WHITE
        spectrumChart.axisRight.setDrawLabels(false)

        val legend = spectrumChart.legend
        legend.textColor = Color.WHITE

        spectrumChart.data = lineData
        // Only the D65 chart pushes its data and axis bounds to its background. The bounds are
        // read after the data has been set, so they reflect the newly plotted range.
        if (spectrumChart.id == R.id.record_chart_data_d65_spectrum){
            spectrumBackground.setSpectrumData(wavelength,spectrum)
            val xAxisMin = spectrumChart.xAxis.axisMinimum
            val xAxisMax = spectrumChart.xAxis.axisMaximum
            val yAxisMin = spectrumChart.axisLeft.axisMinimum
            val yAxisMax = spectrumChart.axisLeft.axisMaximum
            spectrumBackground.setParameter(xAxisMin, xAxisMax, yAxisMin, yAxisMax)
            spectrumBackground.highLightValueUpdate()

            val highestWavelengthDrawed = spectrumChart.highestVisibleX
            val lowestWavelengthDrawed = spectrumChart.lowestVisibleX

            spectrumBackground.setVisibleArea(lowestWavelengthDrawed,highestWavelengthDrawed)
            spectrumBackground.update()
        }


    }

    /**
     * Does nothing if the chart or the background is null. It registers listeners that keep the
     * background aligned with the chart's visible x range during pan and zoom, and it allows only
     * one selection at a time across the two charts.
     */
    private fun lineChartInit (spectrumChart: LineChart?, spectrumBackground: SpectrumBackground?, disableChart: LineChart? ){
        if (spectrumChart == null || spectrumBackground == null) return
        spectrumChart.onChartGestureListener = object : OnChartGestureListener {
            // Records the visible range when a gesture begins, without redrawing the background.
            override fun onChartGestureStart(me: MotionEvent, lastPerformedGesture: ChartTouchListener.ChartGesture?) {
                val highestWavelengthDrawed = spectrumChart.lowestVisibleX
                val lowestWavelengthDrawed = spectrumChart.highestVisibleX

                spectrumBackground.setVisibleArea(highestWavelengthDrawed,lowestWavelengthDrawed)
            }

            // At the end of a gesture, the background takes the final visible range and redraws.
            // It then drops the running offset built up in onChartTranslate, since the new range
            // already includes that shift.
            override fun onChartGestureEnd(me: MotionEvent, lastPerformedGesture: ChartTouchListener.ChartGesture?) {
                val highestWavelengthDrawed = spectrumChart.highestVisibleX
                val lowestWavelengthDrawed = spectrumChart.lowestVisibleX

                spectrumBackground.setVisibleArea(lowestWavelengthDrawed,highestWavelengthDrawed)
                spectrumBackground.update()
                spectrumBackground.xOffset = 0f
            }

            override fun onChartLongPressed(me: MotionEvent?) {
            }

            override fun onChartDoubleTapped(me: MotionEvent?) {
            }

            override fun onChartSingleTapped(me: MotionEvent?) {
            }

            override fun onChartFling(
                me1: MotionEvent?,
                me2: MotionEvent?,
                velocityX: Float,
                velocityY: Float
            ) {
            }

            override fun onChartScale(me: MotionEvent, scaleX: Float, scaleY: Float) {
                val highestWavelengthDrawed = spectrumChart.highestVisibleX
                val lowestWavelengthDrawed = spectrumChart.lowestVisibleX

                spectrumBackground.setVisibleArea(lowestWavelengthDrawed,highestWavelengthDrawed)
                spectrumBackground.update()

            }

            // During a drag, the background is shifted by the opposite of the chart's dX so that
            // it follows the plot until the gesture ends.
            override fun onChartTranslate(me: MotionEvent, dX: Float, dY: Float) {
                spectrumBackground.translate(-dX)
            }
        }


        // Set a listener for the value select event
        spectrumChart.onChartValueSelectedListener = object : OnChartValueSelectedListener{
            // Selecting a value locks page scrolling, clears any highlight on the other chart, and
            // marks the selected point on this chart's background.
            override fun onValueSelected(e: Entry, h: Highlight) {
                scroll?.isEnableScrolling = false
                disableChart?.highlightValues(emptyArray())
                spectrumBackground.highLightValueSelect(e.x, e.y)
            }
            // When the selection clears, scrolling is restored and the background marker is
            // removed.
            override fun onNothingSelected() {
                scroll?.isEnableScrolling = true
                spectrumBackground.noHighLight()
            }
        }

        val description = Description()
        description.text = ""
        description.textColor = Color.WHITE
        description.textSize = 4f * resources.displayMetrics.density
        spectrumChart.description = description

        // With deceleration off, the chart stops moving when the finger lifts, so the range read
        // in onChartGestureEnd is the final one. Y scaling is disabled, so only the wavelength
        // axis zooms.
        spectrumChart.isDragDecelerationEnabled = false
        spectrumChart.setScaleYEnabled(false)

        val xAxisChart = spectrumChart.xAxis
        xAxisChart?.setDrawGridLines(false)
        spectrumChart.axisRight?.setDrawGridLines(false)
        spectrumChart.axisLeft?.setDrawGridLines(false)
        // The y axis starts at 0, matching the lower clamp in getReflection.
        spectrumChart.axisLeft?.axisMinimum = 0f

        xAxisChart?.position = XAxis.XAxisPosition.BOTTOM
        xAxisChart?.textColor = Color.WHITE
        xAxisChart?.setDrawAxisLine(true)
        xAxisChart?.setDrawLabels(true)

        val leftAxis = spectrumChart.axisLeft
        leftAxis?.textColor = Color.WHITE
        spectrumChart.axisRight?.setDrawLabels(false)

        val legend = spectrumChart.legend
        legend?.textColor = Color.WHITE
    }

    /**
     * Clears the highlights on both charts and re-enables scrolling directly; it is used by the
     * section tap handler.
     */
    private fun clearAllHighlight(){
        recordChartReflectance?.highlightValues(emptyArray())
        recordChartD65Spectrum?.highlightValues(emptyArray())
        scroll?.isEnableScrolling = true
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a host that does not implement the interface fails with a RuntimeException.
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
        /**
         * Called once for each view creation, from the delayed main-thread coroutine in
         * onViewCreated, after both charts have been refreshed.
         */
        fun onRecordReflectionFragmentViewCreated()
    }

}
