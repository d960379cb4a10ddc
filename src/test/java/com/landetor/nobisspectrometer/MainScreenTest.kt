/*
 * Robolectric tests that drive MainActivity through the Host and User helpers against simulated
 * NSP32Device peers. They cover launching with the foreground service, finding and connecting a
 * device, refusing one without the spectrometer service, reflective measuring, swiping between
 * chart fragments and saving. Every test starts the service before launching the activity, either
 * through open() or directly. Host.settle is used both with a fixed wait and with a condition
 * whose Boolean result is asserted, because replies and UI updates arrive after the triggering
 * call returns.
 */
package com.landetor.nobisspectrometer

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.github.mikephil.charting.charts.LineChart
import com.landetor.nobiscolorimetry.ciediagrams.SpectrumBackground
import com.landetor.nobisspectrometer.fragments.PhotonFragment
import com.landetor.nobisspectrometer.fragments.SpectrumFragment
import com.landetor.nobisspectrometer.nobisdatabase.ItemDAO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.NSP32Device

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Advertises without the spectrometer service, so connecting to it must end in the
     * not-supported path.
     */
    private val other = NSP32Device(name = "Other", address = "C0:FF:EE:00:00:02", hasSpectrometerService = false)

    /**
     * A null name checks that connecting and measuring do not depend on the device having one.
     */
    private val nameless = NSP32Device(name = null, address = "C0:FF:EE:00:00:03")

    /**
     * Disconnects all three devices, including ones a test never linked, so no link carries over
     * into the next test.
     */
    @After
    fun disconnect() = Host.disconnect(device, other, nameless)

    /**
     * Default-constructed device used by most tests; its address is what the connected screen
     * shows.
     */
    private val device = NSP32Device()
    /**
     * Assigned by open() or directly at the start of each test, before view() or text() may be
     * called.
     */
    private lateinit var main: MainActivity

    /**
     * The view type comes from the call site, as in view<Button>(...), so a wrong type only fails
     * where the result is used.
     */
    private fun <T : View> view(id: Int): T = main.findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()

    /**
     * Starts the service first and then launches the activity, storing it in main for the helpers.
     */
    private fun open(): MainActivity {
        Host.startService()
        main = Host.launch(MainActivity::class.java)
        return main
    }


    /**
     * Renders the view into a fresh ARGB bitmap and returns its pixels row by row, width times
     * height of them. A fully transparent view gives all zeros, which the swipe test uses to tell
     * painted from blank. A view with zero width or height makes Bitmap.createBitmap throw.
     */
    private fun pixels(v: View): IntArray {
        val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bitmap))
        return IntArray(v.width * v.height).also { bitmap.getPixels(it, 0, v.width, 0, 0, v.width, v.height) }
    }


    @Test
    fun startShowsTheScreenAndTheServiceNotification() {
        // The returned service is kept so that its foreground notification can be read through its
        // shadow.
        val service = Host.startService()
        main = Host.launch(MainActivity::class.java)
        Host.settle(200)
        assertNotNull(view<LineChart>(R.id.chart_spectrum_main))
        // With no device linked yet, the calculate button starts disabled.
        assertFalse(view<Button>(R.id.btn_calc).isEnabled)
        val notification = shadowOf(service).lastForegroundNotification
        // The notification's content intent must target PendingActivity, which in turn must start
        // MainActivity.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(PendingActivity::class.java.name, tap.component!!.className)
        // The tap brings the app back.
        val pending = Host.launch(PendingActivity::class.java, tap)
        assertEquals(MainActivity::class.java.name, shadowOf(pending).nextStartedActivity.component!!.className)
    }

    @Test
    fun findAndConnectThenToggleTheLink() {
        // With Bluetooth off, tapping the device field has to ask for it to be enabled before any
        // scan.
        Host.bluetooth(false)
        open()
        view<TextView>(R.id.text_device).performClick()
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).nextStartedActivityForResult.intent.action)
        Host.bluetooth(true)
        // Simulates the user accepting the enable request, which lets the activity go on to
        // scanning.
        shadowOf(main).receiveResult(android.content.Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Activity.RESULT_OK, null)
        // Advertising before ScanActivity opens is what makes the list hold exactly one entry.
        device.advertise()
        val scan = Host.open(main, ScanActivity::class.java)
        val list = scan.findViewById<ListView>(R.id.list_ble_device)
        assertEquals(1, list.adapter.count)
        list.performItemClick(null, 0, 0)
        // Hands the scan screen's result back to the main screen, as choosing a device and closing
        // the scan would.
        Host.returnResult(main, scan)
        // An enabled calculate button is the sign that the link is up.
        assertTrue(Host.settle { view<Button>(R.id.btn_calc).isEnabled })
        assertEquals("4E-53-50-33-32", text(R.id.text_sensor_id_value))
        assertEquals(device.address, text(R.id.text_sensor_id2))
        val icon = view<ImageView>(R.id.img_connect_state)
        assertEquals(main.getString(R.string.text_connect_state_connected), icon.contentDescription)
        // Each tap on the connection icon flips the link: this one disconnects, the next one
        // reconnects.
        icon.performClick()
        assertTrue(Host.settle { !view<Button>(R.id.btn_calc).isEnabled })
        assertEquals(main.getString(R.string.text_connect_state_disconnected), icon.contentDescription)
        icon.performClick()
        assertTrue(Host.settle { view<Button>(R.id.btn_calc).isEnabled })
    }

    @Test
    fun aNamelessDeviceConnectsAfterAMeasurementAskedForTooEarly() {
        open()
        Host.settle(100)
        // Asked for before there is any link, a measurement must not hold back the later ones.
        main.mService.getSpectrum(100, 1, false)
        assertTrue(User.connect(main, nameless))
        assertTrue(User.measureOnce(main))
    }

    @Test
    fun aDeviceWithoutTheServiceIsNotSupported() {
        open()
        // connect returns false here, and the save button must stay disabled.
        assertFalse(User.connect(main, other))
        assertEquals(main.getString(R.string.text_spectrum_periodic_notSupport), ShadowToast.getTextOfLatestToast())
        assertFalse(view<Button>(R.id.btn_save).isEnabled)
    }

    @Test
    fun reflectiveModeAsksForWhiteCorrectionThenGivesReflectance() {
        open()
        assertTrue(User.connect(main, device))
        // Position 1 of the mode spinner is the reflective case, which prompts for a white
        // correction that User.confirm accepts.
        view<Spinner>(R.id.spinner_emissive_reflective_case).setSelection(1)
        Host.settle(100)
        User.confirm()
        assertTrue(Host.settle { ShadowToast.getTextOfLatestToast() == "White Correction Finish" })
        device.reflectance = { nm -> if (nm < 600) 0.2 else 0.8 }
        view<Spinner>(R.id.spinner_frame_average_ae).setSelection(0)
        assertTrue(User.measureOnce(main))
        val reflection = main.reflectionAr!!
        // Reflectance is indexed as (nm − 400) / 5: 500 nm is index 20 and 700 nm is index 60.
        assertEquals(0.2f, reflection[(500 - 400) / 5], 0.02f)
        assertEquals(0.8f, reflection[(700 - 400) / 5], 0.02f)
        // Under D65 a sample that reflects more red than blue looks warmer than D65.
        assertTrue(text(R.id.text_spectrum_cct_value).toInt() < 6000)
    }

    @Test
    fun swipesRotateTheChartsAndTapsShowValues() {
        open()
        assertTrue(User.connect(main, device))
        assertTrue(User.measureOnce(main))
        // Colouring off and on while the photon chart, never shown yet, has no size.
        view<Switch>(R.id.switch_spectrum_background_color).isChecked = false
        view<Switch>(R.id.switch_spectrum_background_color).isChecked = true
        val fragments = main.supportFragmentManager
        val spectrum = fragments.findFragmentByTag("spectrumFragment") as SpectrumFragment
        val photon = fragments.findFragmentByTag("photonFragment") as PhotonFragment
        val t = SystemClock.uptimeMillis()
        // A move batched from x = 300 to x = 100 and then an up at 100 makes a 200 px leftward
        // swipe, which must hide the spectrum fragment and show the photon fragment.
        val move = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 300f, 200f, 0)
        move.addBatch(t + 10, 100f, 200f, 1f, 1f, 0)
        main.dispatchTouchEvent(move)
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100f, 200f, 0))
        Host.settle(50)
        assertTrue(spectrum.isHidden)
        assertFalse(photon.isHidden)

        val background = spectrum.view!!.findViewById<SpectrumBackground>(R.id.spectrum_background_main)
        val chart = spectrum.view!!.findViewById<LineChart>(R.id.chart_spectrum_main)
        // Captured with colouring on; after it is switched off, the same background must render
        // fully transparent.
        val painted = pixels(background)
        view<Switch>(R.id.switch_spectrum_background_color).isChecked = false
        assertTrue(painted.any { it != 0 })
        assertTrue(pixels(background).all { it == 0 })
        val plain = pixels(background)
        // A tap at the chart centre must change the background pixels even with colouring off.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, chart.width / 2f, chart.height / 2f, 0))
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, chart.width / 2f, chart.height / 2f, 0))
        assertFalse(plain.contentEquals(pixels(background)))
    }

    @Test
    fun saveStoresTheMeasurementOnce() {
        open()
        assertTrue(User.connect(main, device))
        // Saving before any measurement only shows the not-calculated toast.
        view<Button>(R.id.btn_save).performClick()
        User.confirm()
        assertEquals(main.getString(R.string.text_spectrum_not_calculated), ShadowToast.getTextOfLatestToast())
        assertTrue(User.measureOnce(main))
        view<Button>(R.id.btn_save).performClick()
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.edittext_title).setText("Desk lamp")
        User.confirm()
        assertEquals(main.getString(R.string.text_spectrum_save_success), ShadowToast.getTextOfLatestToast())
        // A second save of the same measurement is refused, so the database keeps a single row.
        view<Button>(R.id.btn_save).performClick()
        User.confirm()
        assertEquals(main.getString(R.string.text_spectrum_already_saved), ShadowToast.getTextOfLatestToast())
        val saved = ItemDAO(main).all.single()
        assertEquals("Desk lamp", saved.title)
        // 135 comma-separated values, one per 5 nm step from 400 nm to 1070 nm.
        assertEquals(135, saved.spectrum.split(",").size)
    }
}
