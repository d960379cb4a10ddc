/*
 * A single test of ReflectionActivity, opened from the main screen's drawer while linked to the
 * default device. The first start prompts for a white correction at the normal brightness and then
 * a black correction with brightness 0, each accepted through User.confirm. A sample that reflects
 * 0.2 below 600 nm and 0.8 above is then measured, and the chart, the L*a*b* fragment and the
 * saved record are checked.
 */
package com.landetor.nobisspectrometer

import android.support.design.widget.NavigationView
import android.widget.Button
import android.widget.EditText
import com.github.mikephil.charting.charts.LineChart
import com.landetor.nobisspectrometer.fragments.CieLabFragment
import com.landetor.nobisspectrometer.nobisdatabase.ItemDAO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.NSP32Device

/**
 * The reflection screen, from the drawer, with a sample of known reflectance.
 */
@RunWith(RobolectricTestRunner::class)
class ReflectionScreenTest {
    private val device = NSP32Device()

    /**
     * Disconnects after the test so no link carries over.
     */
    @After
    fun disconnect() = Host.disconnect(device)


    @Test
    fun correctionsThenReflectanceLabAndSave() {
        Host.startService()
        val main = Host.launch(MainActivity::class.java)
        assertTrue(User.connect(main, device))
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_reflection, 0)
        val screen = Host.open(main, ReflectionActivity::class.java)
        Host.settle(200)
        val calc = screen.findViewById<Button>(R.id.btn_calc)
        // The button is enabled only because the device was linked before the screen opened.
        assertTrue(calc.isEnabled)

        // Start asks for white correction first, with the white reference in front...
        calc.performClick()
        User.confirm()
        assertTrue(Host.settle { ShadowToast.getTextOfLatestToast() == "White Correction Finish" })
        // ...then for black correction, with the sensor covered.
        device.brightness = 0.0
        User.confirm()
        assertTrue(Host.settle { ShadowToast.getTextOfLatestToast() == "Black Correction Finish" })
        // Brightness goes back up, and the sample's reflectance is set before measuring.
        device.brightness = 100.0
        device.reflectance = { nm -> if (nm < 600) 0.2 else 0.8 }

        calc.performClick()
        val chart = screen.findViewById<LineChart>(R.id.chart_reflection_main)
        // Waits until the measurement has finished and all 135 points are plotted.
        assertTrue(Host.settle { calc.text == screen.getString(R.string.btn_start) && chart.data.dataSets[0].entries.size == 135 })
        val reflectance = chart.data.dataSets[0].entries
        // Points are found by their x wavelength: 0.2 at 500 nm and 0.8 at 700 nm, each within
        // 0.02.
        assertEquals(0.2f, reflectance.first { it.x == 500f }.y, 0.02f)
        assertEquals(0.8f, reflectance.first { it.x == 700f }.y, 0.02f)
        val lab = (screen.supportFragmentManager.findFragmentByTag("cieLabFragment") as CieLabFragment).lab
        // Reflecting more at long wavelengths gives a* above 30 and b* above 10.
        assertTrue(lab[1] > 30 && lab[2] > 10)

        screen.findViewById<Button>(R.id.btn_save).performClick()
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.edittext_title).setText("Red paper")
        User.confirm()
        assertEquals(screen.getString(R.string.text_spectrum_save_success), ShadowToast.getTextOfLatestToast())
        val saved = ItemDAO(screen).all.single()
        assertEquals(NobiProfile.STORED_TYPE_REFLECTION, saved.storedType)
        // Both corrections are saved with the record, 135 values each.
        assertEquals(135, saved.whiteCorrectionSpectrum.split(",").size)
        assertEquals(135, saved.blackCorrectionSpectrum.split(",").size)
    }
}
