/*
 * The periodic measurement screen of the dosimeter: shows the device's auto-measure status and
 * battery from the service's GET_SYSTEM_INFO broadcasts, starts auto-measurement with the chosen
 * start delay, period, count, integral time, frame average and auto-exposure, stops it, and hands
 * the stored records to PeriodicalDownloadActivity.
 */
package com.landetor.nobisspectrometer

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.util.Date

class PeriodicalMeasurmentActivity : AppCompatActivity() {
    private lateinit var mService: BleService
    private var mBound = false
    private var currentRecords = 0

    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder) {
            mService = (service as BleService.LocalBinder).getService()
            mBound = true
            mService.getSystemInfo()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            mBound = false
        }
    }

    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            when (intent.action) {
                NobiProfile.GET_SYSTEM_INFO -> {
                    currentRecords = intent.getIntExtra("CurrentRecords", 0)
                    val measuring = intent.getBooleanExtra("IsAutoMeasuring", false)
                    findViewById<TextView>(R.id.text_periodical_status).text = getString(
                        if (measuring) R.string.text_periodical_measuring else R.string.text_periodical_idle,
                        intent.getIntExtra("NumOfRecords", 0), currentRecords,
                        Date(intent.getLongExtra("StartTime", 0) * 1000))
                    findViewById<TextView>(R.id.text_battery_value).text = getString(R.string.text_battery_value, intent.getIntExtra("Battery", 0))
                    findViewById<Button>(R.id.btn_periodical_start).isEnabled = !measuring
                    findViewById<Button>(R.id.btn_periodical_stop).isEnabled = measuring
                    findViewById<Button>(R.id.btn_periodical_download).isEnabled = !measuring && currentRecords > 0
                }
                NobiProfile.GATT_DISCONNECTED -> finishToHome()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_periodical_measurement)
        findViewById<Spinner>(R.id.spinner_frame_average).setSelection(9)
        findViewById<Spinner>(R.id.spinner_integral_time).setSelection(31)
        findViewById<Spinner>(R.id.spinner_frame_average_ae).setSelection(1)
        findViewById<Button>(R.id.btn_periodical_start).setOnClickListener {
            val delay = number(R.id.edit_start_delay)
            mService.startPeriodicalMeasurement(Date().time / 1000 + delay, number(R.id.edit_period),
                number(R.id.edit_count), selected(R.id.spinner_integral_time).toInt(),
                selected(R.id.spinner_frame_average).toInt(), selected(R.id.spinner_frame_average_ae) != "Disable")
            mService.getSystemInfo()
        }
        findViewById<Button>(R.id.btn_periodical_stop).setOnClickListener { mService.stopPeriodicalMeasurement() }
        findViewById<Button>(R.id.btn_periodical_download).setOnClickListener {
            startActivity(Intent(this, PeriodicalDownloadActivity::class.java)
                .putExtra("ProgressMax", currentRecords)
                .putExtra("Title", findViewById<EditText>(R.id.edittext_title).text.toString()))
        }
        registerReceiver(mReceiver, IntentFilter().apply {
            addAction(NobiProfile.GET_SYSTEM_INFO)
            addAction(NobiProfile.GATT_DISCONNECTED)
        })
        bindService(Intent(this, BleService::class.java), mConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(mReceiver)
        if (mBound) unbindService(mConnection)
    }

    override fun onBackPressed() = finishToHome()

    /**
     * Back to the main screen, which stays on home.
     */
    private fun finishToHome() {
        setResult(RESULT_OK, Intent().putExtra("Direct", 2))
        finish()
    }

    private fun number(id: Int) = findViewById<EditText>(id).text.toString().toIntOrNull() ?: 0

    private fun selected(id: Int) = findViewById<Spinner>(id).selectedItem as String
}
