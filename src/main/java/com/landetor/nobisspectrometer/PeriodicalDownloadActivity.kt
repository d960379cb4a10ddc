/*
 * Shows progress while records are downloaded through the bound BleService, and keeps the user on
 * this screen until the download ends. onCreate reads the expected record count and a title from
 * the intent, sets up the progress bar, registers for three broadcast actions, then binds the
 * service. Once connected, it asks the service for all records using those two values. Each
 * per-record broadcast advances the counter and bar, and a finish or disconnect broadcast reports
 * the outcome and sets canLeaveNow, after which a touch closes the screen.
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
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.Toast
import kotlinx.android.synthetic.main.activity_periodical_download.*

class PeriodicalDownloadActivity : AppCompatActivity() {

    // Counts per-record broadcasts received so far and is shown against max.
    private var currentIndex = 0
    // Set only by the finish or disconnect broadcast; until then touches never close the screen.
    private var canLeaveNow = false
    private var max = 0
    private var title = ""

    private lateinit var mService: BleService
    private var mBound: Boolean = false

    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder) {

            val binder = service as BleService.LocalBinder
            mService = binder.getService()
            mBound = true

            // Called only after binding completes, so max and title are already set from onCreate
            // by this point.
            mService.getAllRecord(max, title)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            mBound = false
        }
    }

    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when(intent?.action) {
                NobiProfile.DOWNLOAD_RECORD_FINISH -> {
                    Toast.makeText(this@PeriodicalDownloadActivity, "Download Success", Toast.LENGTH_SHORT).show()
                    text_download.text = getString(R.string.text_download_success)
                    canLeaveNow = true
                }
                NobiProfile.GATT_DISCONNECTED -> {
                    Toast.makeText(this@PeriodicalDownloadActivity, "Download Failed", Toast.LENGTH_SHORT).show()
                    text_download.text = getString(R.string.text_download_failed)
                    canLeaveNow = true
                }
                NobiProfile.GET_DONWLOAD_RECORD -> {
                    // With max 5, the third broadcast makes currentIndex 3 and fills the bar to 3
                    // of 5.
                    currentIndex++
                    progressBar.incrementProgressBy(1)
                    text_progress_value.text = String.format(getString(R.string.text_progress_value), currentIndex, max)
                }
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_periodical_download)

        max = intent.getIntExtra("ProgressMax", 0)
        if (max == 0)
            // finish() does not end onCreate, so the receiver and binding below are still set up,
            // which keeps onDestroy's unbind and unregister balanced.
            finish()

        title = intent.getStringExtra("Title") ?: ""
        title = if (title == "") "Spectrum Data" else title

        progressBar.max = max
        text_progress_value.text = String.format(getString(R.string.text_progress_value), 0, max)

        val filter = IntentFilter().apply {
            addAction(NobiProfile.DOWNLOAD_RECORD_FINISH)
            addAction(NobiProfile.GATT_DISCONNECTED)
            addAction(NobiProfile.GET_DONWLOAD_RECORD)
        }
        registerReceiver(mReceiver, filter)

        this.bindService(Intent(this, BleService::class.java), mConnection, Context.BIND_AUTO_CREATE)

    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the bind and registration made in onCreate.
        this.unbindService(mConnection)
        this.unregisterReceiver(mReceiver)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN && canLeaveNow) {
            finish()
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            // Returning true without calling super skips the default back handling, so the back
            // key does nothing here.
            KeyEvent.KEYCODE_BACK -> true
            else -> super.onKeyUp(keyCode, event)
        }
    }
}
