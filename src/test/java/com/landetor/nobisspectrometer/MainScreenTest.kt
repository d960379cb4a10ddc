package com.landetor.nobisspectrometer

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.github.mikephil.charting.charts.LineChart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.NSP32Device

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private fun <T : android.view.View> Activity.view(id: Int): T = findViewById(id)

    @Test
    fun startShowsTheScreenAndTheServiceNotification() {
        val service = Host.startService()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.settle(200)
        assertNotNull(main.view<LineChart>(R.id.chart_spectrum_main))
        assertFalse(main.view<Button>(R.id.btn_calc).isEnabled)
        val notification = shadowOf(service).lastForegroundNotification
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(PendingActivity::class.java.name, tap.component!!.className)
    }

    @Test
    fun findAndConnect() {
        Host.bluetooth(false)
        val device = NSP32Device()
        Host.startService()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.view<TextView>(R.id.text_device).performClick()
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).nextStartedActivityForResult.intent.action)
        Host.bluetooth(true)
        shadowOf(main).receiveResult(android.content.Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Activity.RESULT_OK, null)
        device.advertise()
        val scan = Host.open(main, ScanActivity::class.java).get()
        val list = scan.view<ListView>(R.id.list_ble_device)
        assertEquals(1, list.adapter.count)
        list.performItemClick(null, 0, 0)
        Host.returnResult(main, scan)
        assertTrue(Host.settle { main.view<Button>(R.id.btn_calc).isEnabled })
        assertEquals("4E-53-50-33-32", main.view<TextView>(R.id.text_sensor_id_value).text.toString())
        assertEquals(device.address, main.view<TextView>(R.id.text_sensor_id2).text.toString())
        assertEquals(main.getString(R.string.text_connect_state_connected), main.view<ImageView>(R.id.img_connect_state).contentDescription)
    }
}
