/*
 * The reflection screen: measures a sample's reflectance against a white and a black correction
 * through the bound BleService, shows it on the reflectance chart and as a CIE Lab point against
 * the reference white, and saves it as a reflection record. ReflectionActivityReceiver handles the
 * service's broadcasts, CalcButtonClickListener starts and stops measuring (asking for the
 * corrections first) and SaveButtonClickListener saves.
 */
package com.landetor.nobisspectrometer

import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.landetor.nobiscolorimetry.colorimetry.IlluminantData
import com.landetor.nobisspectrometer.fragments.CieLabFragment
import com.landetor.nobisspectrometer.fragments.ReflectionFragment
import com.landetor.nobisspectrometer.nobisdatabase.ItemDAO
import java.util.Date

class ReflectionActivity : AppCompatActivity(), ReflectionFragment.OnFragmentInteractionListener, CieLabFragment.OnFragmentInteractionListener {
    private var reflectionFragment = ReflectionFragment()
    var cieLabFragment = CieLabFragment()
    private val receiver = ReflectionActivityReceiver(this)

    lateinit var mService: BleService
    var mBound = false
    var device: BluetoothDevice? = null
    var deviceType: Short = 0
    var isServiceReady = false

    var waveLengthArray: ShortArray? = null
    var integralTime: Int? = null
    var spectrumX: Float? = null
    var spectrumY: Float? = null
    var spectrumZ: Float? = null
    var dataAr: FloatArray? = null
    var isSaturate: String? = null
    var isSpectrumSaved = false
    var lastTime: Long = 0
    var illuminantSpectrum: FloatArray? = null
    var blackReferenceSpectrum: FloatArray? = null
    lateinit var itemDAO: ItemDAO

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reflection)
        itemDAO = ItemDAO(applicationContext)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.framelayout_reflection, reflectionFragment, "reflectionFragment")
                .add(R.id.framelayout_cielab, cieLabFragment, "cieLabFragment")
                .commit()
        } else {
            reflectionFragment = supportFragmentManager.findFragmentByTag("reflectionFragment") as ReflectionFragment
            cieLabFragment = supportFragmentManager.findFragmentByTag("cieLabFragment") as CieLabFragment
        }
        processUI(NobiProfile.APP_STATE_RESET)
        findViewById<Spinner>(R.id.spinner_frame_average).setSelection(9)
        findViewById<Spinner>(R.id.spinner_integral_time).setSelection(31)
        findViewById<Button>(R.id.btn_calc).setOnClickListener(CalcButtonClickListener(this))
        findViewById<Button>(R.id.btn_save).setOnClickListener(SaveButtonClickListener(this))
        findViewById<Button>(R.id.btn_white_correction).setOnClickListener { whiteCorrection() }
    }

    override fun onReflectionFragmentCreated() {
        reflectionFragment.lineChartInit()
    }

    override fun onCieLabFragmentCreated() {}

    override fun onStart() {
        super.onStart()
        bindService(Intent(this, BleService::class.java), mConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()
        if (mBound) {
            mService.stmStandBy()
            unbindService(mConnection)
            mBound = false
        }
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter()
        for (action in arrayOf(NobiProfile.GATT_CONNECTED, NobiProfile.GATT_DISCONNECTED, NobiProfile.GATT_CONNECTING,
                NobiProfile.SERVICE_FOUND, NobiProfile.WRITE_CMD_ALREADY, NobiProfile.GET_SENSORID,
                NobiProfile.GET_WAVELENGTH, NobiProfile.GET_STANDBY, NobiProfile.GET_SPECTRUM,
                NobiProfile.WHITE_CORRECTION, NobiProfile.BLACK_CORRECTION, NobiProfile.GET_DEVICE_TYPE,
                NobiProfile.GET_SYSTEM_INFO, NobiProfile.DEVICE_NOT_SUPPORT))
            filter.addAction(action)
        registerReceiver(receiver, filter)
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(receiver)
    }

    /**
     * Back returns to the main screen, which stays on home.
     */
    override fun onBackPressed() {
        setResult(RESULT_OK, Intent().putExtra("Direct", 2))
        super.onBackPressed()
    }

    /**
     * The device, its state and the correction spectra are taken over from the service.
     */
    private val mConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            mService = (service as BleService.LocalBinder).getService()
            mBound = true
            device = mService.currentDevice
            deviceType = mService.currentDeviceType.toShort()
            if (mService.connectState) {
                findViewById<ImageView>(R.id.img_connect_state).setImageResource(R.drawable.ic_bluetooth_connected_white)
                findViewById<ImageView>(R.id.img_connect_state).contentDescription = getString(R.string.text_connect_state_connected)
                waveLengthArray = mService.currentWavelength
                findViewById<TextView>(R.id.text_sensor_id_value).text = mService.currentSensorId
                findViewById<TextView>(R.id.text_sensor_id2).text = device?.address
                illuminantSpectrum = mService.getReflectionIlluminantSpectrum
                blackReferenceSpectrum = mService.getReflectionBlackSpectrum
                mService.getReflectionIlluminantXYZ?.let {
                    cieLabFragment.setReferenceXYZ(it[0].toFloat(), it[1].toFloat(), it[2].toFloat())
                }
                onServiceReady()
                processUI(NobiProfile.APP_STATE_ENABLE)
            } else {
                findViewById<ImageView>(R.id.img_connect_state).setImageResource(R.drawable.ic_bluetooth_disable_white)
                findViewById<ImageView>(R.id.img_connect_state).contentDescription = getString(R.string.text_connect_state_disconnected)
                processUI(NobiProfile.APP_STATE_RESET)
            }
        }

        override fun onServiceDisconnected(arg0: ComponentName?) {
            mBound = false
        }
    }

    /**
     * State 0 disables the controls and resets the measurement button to start; state 1 enables
     * them.
     */
    fun processUI(state: Int) {
        if (state != NobiProfile.APP_STATE_RESET && state != NobiProfile.APP_STATE_ENABLE) return
        val enabled = state == NobiProfile.APP_STATE_ENABLE
        for (id in arrayOf(R.id.btn_calc, R.id.btn_save, R.id.btn_white_correction))
            findViewById<Button>(id).isEnabled = enabled
        if (!enabled) {
            findViewById<Button>(R.id.btn_calc).text = getString(R.string.btn_start)
            findViewById<Button>(R.id.btn_calc).contentDescription = getString(R.string.btn_start)
        }
    }

    fun onServiceReady() {
        reflectionFragment.onServiceReady(application)
        waveLengthArray?.let { reflectionFragment.plotSpectrum(FloatArray(it.size), it, false) }
        isServiceReady = true
    }

    fun clearAllData() {
        processUI(NobiProfile.APP_STATE_RESET)
        dataAr = null
        reflectionFragment.clearAllData(waveLengthArray)
    }

    fun getSpectrum() {
        val integralTime = findViewById<Spinner>(R.id.spinner_integral_time).selectedItem as String
        val frameAverage = findViewById<Spinner>(R.id.spinner_frame_average).selectedItem as String
        mService.getSpectrum(integralTime.toInt(), frameAverage.toInt(), false)
    }

    fun whiteCorrection() {
        processUI(NobiProfile.APP_STATE_RESET)
        mService.whiteCorrection()
        Toast.makeText(this, "Correcting", Toast.LENGTH_SHORT).show()
    }

    /**
     * Takes the black reference at the integral time that white correction settled on.
     */
    fun blackCorrection() {
        processUI(NobiProfile.APP_STATE_RESET)
        val integralTime = findViewById<Spinner>(R.id.spinner_integral_time).selectedItem as String
        mService.blackCorrection(integralTime.toInt())
        Toast.makeText(this, "Correcting", Toast.LENGTH_SHORT).show()
    }

    /**
     * Keeps the measured spectrum for saving; the reflectance goes to the chart and, under D65,
     * to the CIE Lab diagram.
     */
    fun plotSpectrum(spectrum: FloatArray, isSaturated: Boolean, reflection: FloatArray?) {
        isSpectrumSaved = false
        lastTime = Date().time
        dataAr = spectrum
        isSaturate = if (isSaturated) "yes" else "not"
        if (reflection == null) return
        reflectionFragment.plotSpectrum(reflection, waveLengthArray, isSaturated)
        val xyz = IlluminantData.getXYZFromD65timesReflection(reflection)
        cieLabFragment.drawData(xyz[0].toFloat(), xyz[1].toFloat(), xyz[2].toFloat())
    }
}
