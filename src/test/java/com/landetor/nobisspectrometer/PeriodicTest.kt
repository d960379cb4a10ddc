/*
 * Tests of periodic measurement, reached through the drawer of the main screen. connect(model)
 * sets the device model, starts the service, launches MainActivity and links, and keeps the
 * service so tests can request system info directly. The dosimeter test runs the whole cycle: read
 * idle status, start, get sent back by the main screen, stop, download into the database, and fail
 * a download whose link drops. The other tests check that the battery reading does not go up and
 * that a non-dosimeter model is refused.
 */
package com.landetor.nobisspectrometer

import android.support.design.widget.NavigationView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.landetor.nobisspectrometer.nobisdatabase.ItemDAO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.NSP32Device

/**
 * Periodic measurement, from the drawer, with the dosimeter model of the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class PeriodicTest {
    private lateinit var main: MainActivity

    private lateinit var service: BleService
    private val device = NSP32Device()

    @After
    fun disconnect() = Host.disconnect(device)

    /**
     * The model is set before anything starts, so it is already in place when the link comes up.
     */
    private fun connect(model: String): NSP32Device {
        device.model = model
        service = Host.startService()
        main = Host.launch(MainActivity::class.java)
        assertTrue(User.connect(main, device))
        return device
    }

    /**
     * Returns whether the menu handled the item; the refusal test expects false.
     */
    private fun drawerPeriodical() =
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_periodical, 0)

    @Test
    fun dosimeterStartStopAndDownload() {
        val device = connect(NobiProfile.DEVICE_DOSIMETER)
        // 66 % is the reading at the device's default battery voltage.
        assertEquals("66%", main.findViewById<TextView>(R.id.text_battery_value).text.toString())
        drawerPeriodical()
        var screen = Host.open(main, PeriodicalMeasurmentActivity::class.java)
        val status = screen.findViewById<TextView>(R.id.text_periodical_status)
        // "Idle: 0" means nothing is running and no samples are stored.
        assertTrue(Host.settle { status.text.startsWith("Idle: 0") })
        assertEquals("Battery: 66%", screen.findViewById<TextView>(R.id.text_battery_value).text.toString())

        // Start delay 0, period 60 and count 3 must show as "Measuring: 1 of 3".
        screen.findViewById<EditText>(R.id.edit_start_delay).setText("0")
        screen.findViewById<EditText>(R.id.edit_period).setText("60")
        screen.findViewById<EditText>(R.id.edit_count).setText("3")
        screen.findViewById<Button>(R.id.btn_periodical_start).performClick()
        assertTrue(Host.settle { status.text.startsWith("Measuring: 1 of 3") })

        // Back on the main screen, a device that is auto-measuring sends the user here again.
        screen.onBackPressed()
        Host.returnResult(main, screen)
        assertTrue(Host.settle { shadowOf(main).peekNextStartedActivityForResult()?.intent?.component?.className == PeriodicalMeasurmentActivity::class.java.name })
        screen = Host.open(main, PeriodicalMeasurmentActivity::class.java)
        val status2 = screen.findViewById<TextView>(R.id.text_periodical_status)
        assertTrue(Host.settle { status2.text.startsWith("Measuring") })

        // With period 60 and no delay, samples fall at 0, 60 and 120, so 150 covers all three and
        // stopping must read "Idle: 3".
        device.advanceClock(150)
        screen.findViewById<Button>(R.id.btn_periodical_stop).performClick()
        assertTrue(Host.settle { status2.text.startsWith("Idle: 3") })

        screen.findViewById<EditText>(R.id.edittext_title).setText("Greenhouse")
        screen.findViewById<Button>(R.id.btn_periodical_download).performClick()
        // The download screen must save one record per stored sample, each titled from the edit
        // field.
        val download = Host.open(screen, PeriodicalDownloadActivity::class.java)
        val result = download.findViewById<TextView>(R.id.text_download)
        assertTrue(Host.settle { result.text == download.getString(R.string.text_download_success) })
        assertEquals("3 / 3", download.findViewById<TextView>(R.id.text_progress_value).text.toString())
        assertEquals(List(3) { "Greenhouse" }, ItemDAO(main).all.map { it.title })

        // Dropping the link during a download says it failed.
        screen.findViewById<Button>(R.id.btn_periodical_download).performClick()
        val again = Host.open(screen, PeriodicalDownloadActivity::class.java)
        // Drops the link while the download runs, which must end in the failure text.
        device.dropLink()
        val result2 = again.findViewById<TextView>(R.id.text_download)
        assertTrue(Host.settle { result2.text == again.getString(R.string.text_download_failed) })
    }

    @Test
    fun theBatteryReadingNeverRises() {
        val device = connect(NobiProfile.DEVICE_DOSIMETER)
        val battery = main.findViewById<TextView>(R.id.text_battery_value)
        // 3.5 V reads as 22 %.
        device.batteryVoltage = 3.5f
        service.getSystemInfo()
        assertTrue(Host.settle { battery.text.toString() == "22%" })
        device.batteryVoltage = 4.1f
        service.getSystemInfo()
        // Gives the reply to the 4.1 V request time to land; the shown value must still be 22 %.
        Host.settle(300)
        assertEquals("22%", battery.text.toString())
    }

    @Test
    fun aPlainSpectrometerIsRefused() {
        // Any model other than the dosimeter must be refused by the drawer.
        connect("NSP32 v1.0.0")
        assertFalse(drawerPeriodical())
        assertEquals(main.getString(R.string.text_spectrum_periodic_notSupport), ShadowToast.getTextOfLatestToast())
        assertFalse(shadowOf(main).peekNextStartedActivityForResult().intent.component?.className == PeriodicalMeasurmentActivity::class.java.name)
    }
}
