/*
 * Shows one stored spectrum record as two line charts and a set of readouts (CCT, CRI, PPFD, lux
 * and two CIE diagrams). Each chart is paired with a SpectrumBackground view that gets the same
 * data, axis bounds and visible range, and follows the chart's zoom and drag. onCreateView binds
 * and styles the views. onViewCreated refreshes the charts after a 10 ms delay and then calls the
 * host through OnFragmentInteractionListener. plotAll is public and needs the views from
 * onCreateView to be bound, because it dereferences the chart and the view with !!. Selecting a
 * point on one chart clears the other chart's highlight and blocks the scroll container.
 */
package com.landetor.nobisspectrometer

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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
import com.landetor.nobiscolorimetry.ciediagrams.SpectrumBackground
import com.landetor.nobiscolorimetry.colorimetry.TCSData
import com.landetor.nobisspectrometer.customs.CustomScroll
import com.landetor.nobisspectrometer.nobisdatabase.SpectrumData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RecordFragment : Fragment() {

    /**
     * Set in onAttach only when the host implements the interface, and cleared in onDetach.
     */
    private var listener: OnFragmentInteractionListener? = null
    /**
     * Scrolling is turned off while a chart value is selected, and turned back on when nothing is
     * selected or all highlights are cleared.
     */
    private var scroll: CustomScroll? = null
    private var recordChart: LineChart? = null
    private var recordChartPhoton: LineChart? = null

    /**
     * Assigned in onCreateView; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var spectrumBackground: SpectrumBackground
    private lateinit var spectrumBackgroundPhoton: SpectrumBackground

    private lateinit var cie1931: CIE1931
    private lateinit var cieLuv: CIE1976

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_record, container, false)

        scroll = view.findViewById(R.id.record_scroll)
        recordChart = view.findViewById(R.id.record_chart_data)
        recordChartPhoton = view.findViewById(R.id.record_chart_data_photon)
        spectrumBackground = view.findViewById(R.id.spectrum_background_record_data)
        spectrumBackgroundPhoton = view.findViewById(R.id.spectrum_background_record_data_photon)

        cie1931 = view.findViewById(R.id.record_cie1931)
        cieLuv = view.findViewById(R.id.record_cieLuv)

        // Converts dp to pixels for the chart viewport offsets (left 35, top 15, right 15, bottom
        // 39). For example, a density of 2.0 gives 70, 30, 30 and 78 px.
        val metrics = context!!.resources.displayMetrics
        val multiplier = metrics.density
        val spec15 = 15 * multiplier
        val spec39 = 39 * multiplier
        val spec35 = 35 * multiplier

        recordChart?.setViewPortOffsets(spec35, spec15, spec15, spec39)
        recordChartPhoton?.setViewPortOffsets(spec35, spec15, spec15, spec39)

        spectrumBackground.yValueString = "SPD"
        spectrumBackgroundPhoton.yValueString = "PPFD"
        // Each chart is given the other as its disableChart, so selecting a point on one clears
        // the highlight on the other.
        lineChartInit(recordChart, spectrumBackground, recordChartPhoton)
        lineChartInit(recordChartPhoton, spectrumBackgroundPhoton, recordChart)

        cie1931.textSize = 16 * resources.displayMetrics.density
        cie1931.showText = true
        cieLuv.textSize = 16 * resources.displayMetrics.density
        spectrumBackground.textSize = 16 * resources.displayMetrics.density
        spectrumBackgroundPhoton.textSize = 16 * resources.displayMetrics.density
        spectrumBackground.yDecimalPlace = 5
        spectrumBackgroundPhoton.yDecimalPlace = 5

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ConstraintLayout>(R.id.record_spectrum_section).setOnClickListener { clearAllHighlight() }
        // Runs on the main thread. After a 10 ms delay it refreshes both charts, and only then
        // notifies the host. If the fragment detaches during the delay, listener is null and the
        // safe call skips the callback.
        GlobalScope.launch(Dispatchers.Main) {
            delay(10)
            recordChart?.notifyDataSetChanged()
            recordChart?.invalidate()
            recordChartPhoton?.notifyDataSetChanged()
            recordChartPhoton?.invalidate()
            listener?.onRecordFragmentViewCreated()
        }
    }

    /**
     * Both strings must hold comma-separated numbers, and wavelength needs at least as many
     * entries as spectrum, because the loop indexes it by spectrum's size. Spaces are removed from
     * wavelength entries only. Any non-numeric entry throws NumberFormatException.
     */
    fun plotAll(spectrumData: SpectrumData) {
        val wavelength = spectrumData.wavelength.split(",")
        val spectrum = spectrumData.spectrum.split(",")

        val spd = FloatArray(spectrum.size)
        val wl = ShortArray(wavelength.size)

        for (i in spd.indices) {
            spd[i] = spectrum[i].toFloat()
            wl[i] = wavelength[i].replace(" ", "").toShort()
        }

        var ppfdSum = 0.0
        var ppfd = 0
        val entry = ArrayList<Entry>()
        val ppfdValues = FloatArray(spd.size)

        // Entries whose wavelength is 0 are skipped, so their photon value stays 0 and their SPD
        // is not clamped. Negative SPD values are set to 0 in place, so the chart and the CRI both
        // see the clamped array.
        for (i in ppfdValues.indices) {
            if (wl[i].toInt() != 0) {
                if (spd[i] < 0) spd[i] = 0f

                // photon flux, only counted inside the 400-700 nm band
                ppfdValues[i] = if (wl[i] in 400..700) {
                    // Example: an SPD of 1.0 at 500 nm gives 1.0 × 0.01 × 0.836 × 500 = 4.18. The
                    // same value at 350 nm gives 0.
                    spd[i] * 0.01f * 0.836f * wl[i]
                } else 0.0f

                // Each value is weighted by 5 in the sum. For example, 4.18 adds 20.9.
                ppfdSum += ppfdValues[i] * 5
                entry.add(Entry(wl[i].toFloat(), ppfdValues[i]))
            }
        }

        // Only the exact string "yes" marks the record as saturated. Any other value, including
        // "Yes", does not.
        val isSaturated = spectrumData.isSaturate == "yes"
        plotSpectrumData(spd, wl, isSaturated, recordChart!!, spectrumBackground)
        plotSpectrumData(ppfdValues, wl, isSaturated, recordChartPhoton!!, spectrumBackgroundPhoton)

        val cct = TCSData.calculateCCT(spectrumData.spectrumX, spectrumData.spectrumY, spectrumData.spectrumZ)
        // CRI is computed from the clamped SPD, with the first wavelength as the start of the
        // series.
        val cri = TCSData.calculateCRI(spd, wl[0], checkIsIlluminant = false)

        // Truncates toward zero, so a sum of 123.9 shows as 123.
        ppfd = ppfdSum.toInt()

        val lux = spectrumData.spectrumY.toInt()


        // When the first wavelength is below 0 or above 400, the four readouts show " - ", and the
        // photon chart, its background and both CIE diagrams are hidden. Both charts have already
        // been plotted above.
        if (wl[0] < 0 || wl[0] > 400) {
            view!!.findViewById<TextView>(R.id.text_record_cct_value).text = " - "
            view!!.findViewById<TextView>(R.id.text_record_cri_value).text = " - "
            view!!.findViewById<TextView>(R.id.text_record_spectrum_ppfd_value).text = " - "
            view!!.findViewById<TextView>(R.id.text_record_spectrum_lux_value).text = " - "
            recordChartPhoton?.visibility = View.INVISIBLE
            spectrumBackgroundPhoton.visibility = View.INVISIBLE
            cie1931.visibility = View.INVISIBLE
            cieLuv.visibility = View.INVISIBLE
        } else {
            view!!.findViewById<TextView>(R.id.text_record_cct_value).text = cct.toInt().toString()
            // A CRI of -1.0 means no value and is shown as " - ".
            view!!.findViewById<TextView>(R.id.text_record_cri_value).text = if (cri != -1.0) cri.toInt().toString() else " - "
            view!!.findViewById<TextView>(R.id.text_record_spectrum_ppfd_value).text = ppfd.toString()
            view!!.findViewById<TextView>(R.id.text_record_spectrum_lux_value).text = lux.toString()

            // %.0f rounds each tristimulus value, so 123.6 prints as 124.
            val description = String.format("X: %.0f\nY: %.0f\nZ: %.0f", spectrumData.spectrumX, spectrumData.spectrumY, spectrumData.spectrumZ)
            cie1931.drawDescription(description)
            cie1931.drawData(spectrumData.spectrumX, spectrumData.spectrumY, spectrumData.spectrumZ)
            cieLuv.drawData(spectrumData.spectrumX, spectrumData.spectrumY, spectrumData.spectrumZ)
        }
    }

    /**
     * Pairs each value with its wavelength as an Entry. The legend label is chosen by chart id; a
     * chart with neither id keeps "Spectrum 1". The data must be set on the chart before the axis
     * bounds and visible range are read, because the chart derives them from the data. No caller
     * passes descriptionStr, so it stays empty unless the record is saturated.
     */
    private fun plotSpectrumData(spectrum: FloatArray, wavelength: ShortArray, isSaturated: Boolean, spectrumChart: LineChart, spectrumBackground: SpectrumBackground, descriptionStr: String = "") {
        // plot data
        val entry = ArrayList<Entry>()
        spectrum.indices.forEach { entry.add(Entry(wavelength[it].toFloat(), spectrum[it])) }
        var dataSet = LineDataSet(entry, "Spectrum 1")

        if (spectrumChart.id == R.id.record_chart_data) {
            dataSet = LineDataSet(entry, getString(R.string.text_spd_label))
        } else if (spectrumChart.id == R.id.record_chart_data_photon) {
            dataSet = LineDataSet(entry, getString(R.string.text_ppfd_label))
        }

        dataSet.valueTextColor = Color.WHITE

        val data = LineData(dataSet)

        // description
        val description = Description()
        description.textColor = Color.WHITE
        description.text = descriptionStr
        // When saturated, the description text is replaced, and its size becomes four times the
        // size set here.
        description.textSize = 4 * resources.displayMetrics.density
        if (isSaturated) {
            dataSet.color = Color.RED
            dataSet.setCircleColors(Color.RED)
            description.text = "Spectrum Saturated"
            description.textSize = description.textSize * 4
        }

        dataSet.setDrawValues(false)

        spectrumChart.description = description
        spectrumChart.data = data
        spectrumChart.invalidate()
        spectrumChart.description = description


        // background setting
        val xAxis = spectrumChart.xAxis
        xAxis.setDrawGridLines(false)
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.textColor = Color.WHITE
        xAxis.setDrawAxisLine(true)
        xAxis.setDrawLabels(true)

        spectrumChart.axisLeft.setDrawGridLines(false)
        spectrumChart.axisRight.setDrawGridLines(false)
        spectrumChart.axisLeft.textColor = Color.WHITE
        spectrumChart.axisRight.setDrawLabels(false)

        val legend = spectrumChart.legend
        legend.textColor = Color.WHITE
        spectrumChart.data = data

        spectrumBackground.setSpectrumData(wavelength, spectrum)

        // Copying the chart's computed axis bounds and visible X range makes the background draw
        // on the same scale as the line.
        val xAxisMin = spectrumChart.xAxis.axisMinimum
        val xAxisMax = spectrumChart.xAxis.axisMaximum
        val yAxisMin = spectrumChart.axisLeft.axisMinimum
        val yAxisMax = spectrumChart.axisLeft.axisMaximum

        spectrumBackground.setParameter(xAxisMin, xAxisMax, yAxisMin, yAxisMax)
        spectrumBackground.highLightValueUpdate()

        val highest = spectrumChart.highestVisibleX
        val lowest = spectrumChart.lowestVisibleX
        spectrumBackground.setVisibleArea(lowest, highest)
        spectrumBackground.update()
    }

    /**
     * Registers the listeners only when both the chart and its background are non-null. Gesture
     * start, scale and end copy the chart's visible X range into the background. Drag shifts the
     * background by -dX while the finger moves.
     */
    private fun lineChartInit(spectrumChart: LineChart?, spectrumBackground: SpectrumBackground?, disableChart: LineChart?) {
        if (spectrumChart != null && spectrumBackground != null) {
            spectrumChart.setOnChartGestureListener(object : OnChartGestureListener {
                override fun onChartGestureEnd(me: MotionEvent, lastPerformedGesture: ChartTouchListener.ChartGesture?) {
                    val highest = spectrumChart.highestVisibleX
                    val lowest = spectrumChart.lowestVisibleX
                    spectrumBackground.setVisibleArea(lowest, highest)
                    spectrumBackground.update()
                    // After redrawing from the chart's settled visible range, the background's
                    // xOffset is reset to 0.
                    spectrumBackground.xOffset = 0.0f
                }

                override fun onChartSingleTapped(me: MotionEvent?) {}

                override fun onChartGestureStart(me: MotionEvent, lastPerformedGesture: ChartTouchListener.ChartGesture?) {
                    val lowest = spectrumChart.lowestVisibleX
                    val highest = spectrumChart.highestVisibleX
                    spectrumBackground.setVisibleArea(lowest, highest)
                }

                override fun onChartFling(me1: MotionEvent?, me2: MotionEvent?, velocityX: Float, velocityY: Float) {}

                override fun onChartDoubleTapped(me: MotionEvent?) {}

                override fun onChartLongPressed(me: MotionEvent?) {}

                override fun onChartScale(me: MotionEvent, scaleX: Float, scaleY: Float) {
                    val highest = spectrumChart.highestVisibleX
                    val lowest = spectrumChart.lowestVisibleX
                    spectrumBackground.setVisibleArea(lowest, highest)
                    spectrumBackground.update()
                }

                override fun onChartTranslate(me: MotionEvent, dX: Float, dY: Float) { spectrumBackground.translate(-dX) }
            })

            spectrumChart.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
                override fun onNothingSelected() {
                    // Tapping empty chart space clears only this chart's background highlight and
                    // lets the page scroll again.
                    scroll?.isEnableScrolling = true
                    spectrumBackground.noHighLight()
                }

                override fun onValueSelected(e: Entry, h: Highlight) {
                    // Scrolling is blocked while a point is selected.
                    scroll?.isEnableScrolling = false
                    // Selecting a point on one chart clears the highlight on the paired chart and
                    // its background, so at most one of the two charts shows a highlight.
                    disableChart?.highlightValues(arrayOf())
                    (if (spectrumBackground === spectrumBackgroundPhoton) this@RecordFragment.spectrumBackground else spectrumBackgroundPhoton).noHighLight()
                    // The background marks the selected point at the entry's wavelength and value.
                    spectrumBackground.highLightValueSelect(e.x, e.y)
                }
            })

            // description
            val description = Description()
            description.text = ""
            description.textColor = Color.WHITE
            description.textSize = 4 * resources.displayMetrics.density
            spectrumChart.description = description


            // Drag momentum is off and only horizontal zoom is allowed. As a result, the visible
            // range at gesture end is the final range.
            spectrumChart.isDragDecelerationEnabled = false
            spectrumChart.isScaleYEnabled = false

            val xAxis = spectrumChart.xAxis
            xAxis?.setDrawGridLines(false)
            val rightAxis = spectrumChart.axisRight
            rightAxis?.setDrawGridLines(false)
            val leftAxis = spectrumChart.axisLeft
            leftAxis?.setDrawGridLines(false)
            // The left axis starts at 0, which matches the clamping of negative SPD values in
            // plotAll.
            spectrumChart.axisLeft?.axisMinimum = 0.0f

            xAxis?.position = XAxis.XAxisPosition.BOTTOM
            xAxis?.textColor = Color.WHITE
            xAxis?.setDrawAxisLine(true)
            xAxis?.setDrawLabels(true)
            spectrumChart.axisLeft?.textColor = Color.WHITE
            spectrumChart.axisRight?.setDrawLabels(false)

            val legend = spectrumChart.legend
            legend?.textColor = Color.WHITE
        }
    }

    /**
     * Bound to a click on the spectrum section. It resets both charts, both backgrounds and
     * scrolling in one step.
     */
    private fun clearAllHighlight() {
        recordChart?.highlightValues(arrayOf())
        recordChartPhoton?.highlightValues(arrayOf())
        spectrumBackground.noHighLight()
        spectrumBackgroundPhoton.noHighLight()
        scroll?.isEnableScrolling = true
    }

    /**
     * Attaching to a host that does not implement OnFragmentInteractionListener throws a
     * RuntimeException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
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

    /**
     * The single callback is fired from onViewCreated once the delayed chart refresh has run.
     */
    interface OnFragmentInteractionListener {
        fun onRecordFragmentViewCreated()
    }
}
