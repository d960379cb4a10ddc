/*
 * Tests of measuring on the main screen, each starting from a linked default device because
 * @Before starts the service, launches MainActivity and connects. They check that chromaticity,
 * colour temperature, colour rendering, lux and PPFD follow the simulated light, and that a
 * spectrum arriving across a reconnect is still drawn. They also cover continuous mode stopping on
 * request, and how integral time, auto-exposure and saturation show in the spinner and the chart.
 * @After disconnects the device so each test starts without a leftover link.
 */
package com.landetor.nobisspectrometer

import android.content.Intent
import android.graphics.Color
import android.widget.Button
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.github.mikephil.charting.charts.LineChart
import com.landetor.nobisspectrometer.fragments.Cie1931Fragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.NSP32Device

/**
 * Measuring a light on the main screen, connected to the stand-in spectrometer.
 */
@RunWith(RobolectricTestRunner::class)
class MeasureTest {
    @After
    fun disconnect() = Host.disconnect(device)

    private val device = NSP32Device()
    private lateinit var main: MainActivity

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()
    private fun spinner(id: Int) = main.findViewById<Spinner>(id)
    /**
     * A getter, so each use looks the button up again in the current activity.
     */
    private val calc get() = main.findViewById<Button>(R.id.btn_calc)

    @Before
    fun connect() {
        Host.startService()
        main = Host.launch(MainActivity::class.java)
        assertTrue(User.connect(main, device))
    }


    @Test
    fun readoutsFollowTheLight() {
        val cie1931 = main.supportFragmentManager.findFragmentByTag("cie1931Fragment") as Cie1931Fragment
        device.brightness = 2000.0
        // The chromaticity of a Planckian light of each temperature.
        for ((cct, xy) in listOf(2700 to listOf(0.4599f, 0.4106f), 6500 to listOf(0.3135f, 0.3236f))) {
            device.colourTemperature = cct.toDouble()
            assertTrue(User.measureOnce(main))
            assertEquals(xy[0], cie1931.getxy()[0], 0.005f)
            assertEquals(xy[1], cie1931.getxy()[1], 0.005f)
            // CCT may differ by 3 % of the target: ±81 K at 2700 K, ±195 K at 6500 K.
            assertEquals(cct.toDouble(), text(R.id.text_spectrum_cct_value).toDouble(), cct * 0.03)
            // Against its Planckian reference a 2700 K source renders as well as it can.
            if (cct == 2700) assertEquals(100.0, text(R.id.text_spectrum_cri_value).toDouble(), 1.0)
            // Lux and PPFD come from one irradiance: about 50 lux per µmol/m²/s, more for bluer light.
            val luxPerPpfd = text(R.id.text_spectrum_lux_value).toDouble() / text(R.id.text_spectrum_ppfd_value).toDouble()
            // Expected ratios are 48 at 2700 K and 54 at 6500 K, each within ±2.
            assertEquals(if (cct == 2700) 48.0 else 54.0, luxPerPpfd, 2.0)
        }
        val chart = main.findViewById<LineChart>(R.id.chart_spectrum_main)
        // An axis from 400 to 1070 nm matches 135 points at 5 nm spacing.
        assertEquals(400f, chart.xAxis.axisMinimum)
        assertEquals(1070f, chart.xAxis.axisMaximum)
    }

    @Test
    fun aSpectrumBetweenAConnectAndItsWavelengthsIsShown() {
        // With continuous mode off, one tap on calculate makes one measurement.
        main.findViewById<Switch>(R.id.switch_continuous_mode).isChecked = false
        calc.performClick()
        // The link comes up again while the reply is on its way, which clears the wavelengths.
        main.sendBroadcast(Intent("guava.action.CONNECTED"))
        // The button reading start again means the measurement has finished.
        assertTrue(Host.settle { calc.text == main.getString(R.string.btn_start) })
        // Drawn, with the metrics left blank until the wavelengths come.
        assertEquals(135, main.findViewById<LineChart>(R.id.chart_spectrum_main).data.dataSets[0].entries.size)
        assertEquals("-", text(R.id.text_spectrum_cct_value).trim())
    }

    @Test
    fun continuousModeRepeatsUntilStop() {
        calc.performClick()
        assertEquals(main.getString(R.string.btn_stop), calc.text)
        var plotted = 0
        val chart = main.findViewById<LineChart>(R.id.chart_spectrum_main)
        var last = chart.data
        // Counts each time the chart gets a new data object, compared by identity, and waits for
        // at least three.
        assertTrue(Host.settle { if (chart.data !== last) { plotted++; last = chart.data }; plotted >= 3 })
        calc.performClick()
        assertEquals(main.getString(R.string.btn_start), calc.text)
        // Allows a reply already on its way to land; after that the data object must stay the same
        // for the next 300 ms.
        Host.settle(300)
        last = chart.data
        Host.settle(300)
        assertTrue(chart.data === last)
    }

    @Test
    fun settingsGoIntoTheRequestAndSaturationIsRed() {
        // Auto-exposure picks its own integral time, which the reply reports.
        assertTrue(User.measureOnce(main))
        // Under auto-exposure the chosen integral time should be 70 % of full scale divided by
        // brightness, within 1.
        assertEquals(0.7 * NSP32Device.FULL_SCALE / device.brightness, (spinner(R.id.spinner_integral_time).selectedItem as String).toDouble(), 1.0)
        spinner(R.id.spinner_frame_average_ae).setSelection(0)
        // Position 99 holds "100", the integral time the measurement must report back.
        spinner(R.id.spinner_integral_time).setSelection(99)
        assertTrue(User.measureOnce(main))
        assertEquals("100", spinner(R.id.spinner_integral_time).selectedItem)
        val chart = main.findViewById<LineChart>(R.id.chart_spectrum_main)
        // An unsaturated spectrum is drawn in rgb(140, 234, 255).
        assertEquals(Color.rgb(140, 234, 255), chart.data.dataSets[0].color)
        // A longer integral time together with brightness 1000 saturates the sensor, which turns
        // the line red and sets the chart description.
        spinner(R.id.spinner_integral_time).setSelection(499)
        device.brightness = 1000.0
        assertTrue(User.measureOnce(main))
        assertEquals(Color.RED, chart.data.dataSets[0].color)
        assertEquals("Spectrum Saturated", chart.description.text)
    }
}
