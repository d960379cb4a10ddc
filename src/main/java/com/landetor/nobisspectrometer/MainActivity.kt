/*
 * Drives the main spectrometer screen: it starts and binds a BLE service, listens for its
 * broadcasts, and feeds each received spectrum into five chart fragments and the CCT, CRI, lux and
 * PPFD readouts. Broadcasts arrive in myReceiver, which updates the connection icon and sensor
 * info and calls plotSpectrum. plotSpectrum stores the arrays in shared fields and pushes the
 * derived values to the fragments. Measurement state lives in btn_calc's text and
 * contentDescription, which onPause, the receiver and the service connection read together to
 * skip, stop or resume measuring. mService is set only in onServiceConnected, so every button and
 * broadcast path that calls it must run after the first bind.
 */
package com.landetor.nobisspectrometer

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.support.design.widget.NavigationView
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.CompoundButton
import android.widget.Toast

import com.landetor.nobiscolorimetry.colorimetry.IlluminantData
import com.landetor.nobiscolorimetry.colorimetry.TCSData
import com.landetor.nobiscolorimetry.photometry.Photometry
import com.landetor.nobisspectrometer.fragments.Cie1931Fragment
import com.landetor.nobisspectrometer.fragments.CieLuvFragment
import com.landetor.nobisspectrometer.fragments.PhotonFragment
import com.landetor.nobisspectrometer.fragments.ReflectionFragment
import com.landetor.nobisspectrometer.fragments.SpectrumFragment
import com.landetor.nobisspectrometer.nobisdatabase.ItemDAO

import kotlinx.android.synthetic.main.activity_main.*

import java.util.Date

/**
 * Implements each fragment's creation callback so that charts are set up only once the fragment's
 * views exist. The fragments are created once and then only shown or hidden, never replaced.
 */
class MainActivity : AppCompatActivity(), SpectrumFragment.OnFragmentInteractionListener, ReflectionFragment.OnFragmentInteractionListener, Cie1931Fragment.OnFragmentInteractionListener, CieLuvFragment.OnFragmentInteractionListener, PhotonFragment.OnFragmentInteractionListener {
    /**
     * Assigned in onCreate before the first transaction; changeCurrentFragment depends on it.
     */
    private lateinit var manger: FragmentManager
    /**
     * These default instances are used only on first launch; after recreation onCreate swaps them
     * for the instances the fragment manager restored by tag.
     */
    var spectrumFragment: SpectrumFragment = SpectrumFragment()
    var photonFragment: PhotonFragment = PhotonFragment()
    var reflectionFragment: ReflectionFragment = ReflectionFragment()
    private var cie1931Fragment: Cie1931Fragment = Cie1931Fragment()
    private var cieLuvFragment: CieLuvFragment = CieLuvFragment()
    /**
     * Latest raw spectrum. Null means nothing has been measured since launch or since
     * clearAllData, and that lets the creation callbacks set up empty charts.
     */
    var dataAr: FloatArray? = null
    var reflectionAr: FloatArray? = null
    /**
     * Wavelength for each pixel, as reported by the device. It gates swiping and the metric
     * readouts, and a CONNECTED broadcast resets it so that a new device's table replaces the old
     * one.
     */
    var waveLengthArray: ShortArray? = null
    /**
     * Set once the reflection chart is initialised; after that the spectrum and photon callbacks
     * skip their chart setup.
     */
    private var isInitialed = false
    /**
     * Index of the visible chart in the swipe ring: 0 spectrum, 1 photon, 2 CIE 1931, 3 CIE Luv.
     * 99 means no ring was set up in this instance, as after recreation, and swipe handling is
     * then skipped.
     */
    private var fragmentIndex:Int = 99
    /**
     * True once a swipe has switched fragments in the current gesture, so one drag switches at
     * most once before ACTION_UP.
     */
    private var isMoved = false
    /**
     * True between a recreation and the next onResume; only in that window do the CIE callbacks
     * redraw the saved XYZ instead of the defaults.
     */
    private var isOriented = false
    /**
     * Tristimulus X, Y and Z from the last GET_SPECTRUM broadcast; null until one arrives.
     */
    var spectrumX: Float? = null
    var spectrumY: Float? = null
    var spectrumZ: Float? = null
    /**
     * Type code reported by the service; only type 1024 gets periodic measurement and the battery
     * readout.
     */
    private var deviceType = 0
    lateinit var itemDAO: ItemDAO
    var mBound = false
    /**
     * Set in onServiceConnected. Reading it before the first bind throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mService: BleService
    /**
     * Device chosen from the scan result or reported by the bound service; the GET_SENSORID branch
     * dereferences it.
     */
    private var device: BluetoothDevice? = null


    /**
     * Also wires the navigation drawer and toolbar, then either builds the fragment stack or
     * rebinds the fields to the restored fragments.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The service is started explicitly, not only bound, so it keeps running when onStop
        // unbinds; on Android O and later this has to be a foreground start.
        val gattServiceIntent = Intent(applicationContext, BleService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(gattServiceIntent)
        }
        else {
            startService(gattServiceIntent)
        }
        nav_view.setCheckedItem(R.id.nav_home)
        nav_view.setNavigationItemSelectedListener(object : NavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
                // Any destination other than home first clears the readings and disables the
                // controls.
                if(menuItem.itemId != R.id.nav_home) {
                    clearAllData()
                }
                when(menuItem.itemId) {
                    // The database branch ignores navDirectionCheck's result and always returns
                    // true. Periodical and reflection return it, so a refused periodical selection
                    // is not marked as selected.
                    R.id.nav_database -> navDirectionCheck(NobiProfile.NAV_TO_RECORDACTIVITY)
                    R.id.nav_periodical -> return navDirectionCheck(NobiProfile.NAV_TO_PERIODICAL_MEASUREMENT)
                    R.id.nav_reflection -> return navDirectionCheck(NobiProfile.NAV_TO_REFLECTION)
                }
                return true
            }
        })
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp)
        }
        // init must run after setContentView because it uses the synthetic view properties.
        init()
        manger = supportFragmentManager
        // On first launch all five fragments are added in one transaction with only the spectrum
        // chart visible, so later swipes only toggle visibility.
        if(savedInstanceState == null) {
            if(manger.findFragmentByTag("spectrumFragment") == null) {
                val transaction = manger.beginTransaction()
                transaction.add(R.id.framelayout_main, spectrumFragment, "spectrumFragment")
                transaction.add(R.id.framelayout_main, photonFragment, "photonFragment").hide(photonFragment)
                transaction.add(R.id.framelayout_main, reflectionFragment, "reflectionFragment").hide(reflectionFragment)
                transaction.add(R.id.framelayout_main, cie1931Fragment, "cie1931Fragment").hide(cie1931Fragment)
                transaction.add(R.id.framelayout_main, cieLuvFragment, "cieLuvFragment").hide(cieLuvFragment)
                transaction.commit()
                fragmentIndex = 0
            }
        }
        else {
            // After recreation the manager has already restored the fragments, and the fields are
            // rebound to them by tag so callbacks reach the live instances. fragmentIndex stays 99
            // on this path.
            spectrumFragment = manger.findFragmentByTag("spectrumFragment") as SpectrumFragment
            photonFragment = manger.findFragmentByTag("photonFragment") as PhotonFragment
            reflectionFragment = manger.findFragmentByTag("reflectionFragment") as ReflectionFragment
            cie1931Fragment = manger.findFragmentByTag("cie1931Fragment") as Cie1931Fragment
            cieLuvFragment = manger.findFragmentByTag("cieLuvFragment") as CieLuvFragment
            savedInstanceState.getFloatArray("SpectrumXYZ")?.let { spectrumX = it[0]; spectrumY = it[1]; spectrumZ = it[2] }
            isOriented = true
        }
    }

    /**
     * Called by the spectrum fragment once its chart exists. Setup runs only while no spectrum is
     * held and the reflection callback has not yet set isInitialed.
     */
    override fun onFragmentCreated() {
        if(dataAr == null && !isInitialed) {
            spectrumFragment.setSpectralColorEnable(switch_spectrum_background_color.isChecked)
            val string = getString(R.string.text_spd_label)
            spectrumFragment.lineChartInit(string)
        }
    }

    override fun onPhotonFragmentCreated() {
        if(dataAr == null && !isInitialed) {
            photonFragment.spectralColorEnable = switch_spectrum_background_color.isChecked
            photonFragment.lineChartInit()
        }
    }

    /**
     * This callback sets isInitialed, so spectrum or photon callbacks that arrive after it skip
     * their chart setup.
     */
    override fun onReflectionFragmentCreated() {
        if(dataAr == null && !isInitialed) {
            reflectionFragment.lineChartInit()
            isInitialed = true
        }
    }

    /**
     * Redraws both CIE charts with the saved XYZ only between a recreation and the next onResume;
     * otherwise it draws fixed default XYZ values on its own chart.
     */
    override fun onCie1931FragmentCreated() {
        if (isOriented && spectrumX != null && spectrumY!= null && spectrumZ != null) {
            cie1931Fragment.drawData(spectrumX!!, spectrumY!!, spectrumZ!!)
            cieLuvFragment.drawData(spectrumX!!, spectrumY!!, spectrumZ!!)
        }
        else
            cie1931Fragment.drawData(312.71F, 329.02F, 358.27F)
    }

    /**
     * Mirrors onCie1931FragmentCreated for the Luv chart, so in the recreation case whichever CIE
     * fragment reports draws both.
     */
    override fun onCieLuvFragmentCreated() {
        if (isOriented && spectrumX != null && spectrumY!= null && spectrumZ != null) {
            cie1931Fragment.drawData(spectrumX!!, spectrumY!!, spectrumZ!!)
            cieLuvFragment.drawData(spectrumX!!, spectrumY!!, spectrumZ!!)
        }
        else
            cieLuvFragment.drawData(312.71F, 329.02F, 358.27F)
    }

    /**
     * The home button opens the navigation drawer from the start edge instead of navigating up.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // Respond to the action bar's Up/Home button
            android.R.id.home -> {
                drawer_layout.openDrawer(Gravity.START)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Each start binds and onStop unbinds. BIND_AUTO_CREATE creates the service if it is not
     * running.
     */
    override fun onStart() {
        super.onStart()
        val bindIntent = Intent(this@MainActivity, BleService::class.java)
        bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * When bound, asks the service to put the device on standby before unbinding; when never bound
     * it skips both, since mService would still be uninitialised.
     */
    override fun onStop() {
        super.onStop()
        if (mBound) {
            mService.stmStandBy()
            unbindService(mConnection)
        }
    }
    /**
     * Epoch milliseconds of the last plotted spectrum, set in plotSpectrum.
     */
    var lastTime: Long = 0

    /**
     * The receiver is registered only from onResume to onPause. A running measurement, shown by
     * the stop text, is marked by setting the description back to start while the text stays stop.
     * onServiceConnected later reads that mismatch and resumes, and GET_SPECTRUM does not drop
     * results in this state.
     */
    override fun onPause() {
        super.onPause()
        unregisterReceiver(myReceiver)
        if(btn_calc.text == getString(R.string.btn_stop))
            btn_calc.contentDescription = getString(R.string.btn_start)

    }



    /**
     * Sends the BLE_STOP action through startService, which delivers it to the running service's
     * start handler instead of stopping the service directly.
     */
    override fun onDestroy() {
        super.onDestroy()
        val intent = Intent(this@MainActivity, BleService::class.java)
        intent.action = NobiProfile.BLE_STOP
        startService(intent)
    }


    /**
     * Clearing isOriented here limits the CIE recreation redraw to callbacks that arrive before
     * the first resume.
     */
    override fun onResume() {
        super.onResume()
        registerReceiver()
        isOriented = false
    }

    /**
     * Keeps the shown measurement's X, Y and Z, which a recreated activity draws on its CIE charts.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (spectrumX != null) outState.putFloatArray("SpectrumXYZ", floatArrayOf(spectrumX!!, spectrumY!!, spectrumZ!!))
    }

    /**
     * Sees every touch before the views do. A horizontal drag rotates the visible chart, and an
     * ACTION_UP outside the parameter panel hides it. Except for a scaled chart, the event always
     * reaches super afterwards.
     */
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        event?.apply {
            when(action) {
                MotionEvent.ACTION_MOVE -> {
                    // A horizontal swipe switches between the chart fragments
                    if(waveLengthArray != null) {
                        // Swiping is ignored until wavelengths arrive, when the first wavelength
                        // is above 400, and after a switch earlier in the same gesture.
                        if(waveLengthArray!![0] > 400)
                            return@apply
                        if(isMoved)
                            return@apply

                        // When the spectrum or photon chart reports it is scaled, the drag goes
                        // straight to the views without switching charts.
                        when (fragmentIndex) {
                            0 -> if(spectrumFragment.ifLineChartScaled())
                                return super.dispatchTouchEvent(event)
                            1 -> if(photonFragment.ifLineChartScaled())
                                return super.dispatchTouchEvent(event)
                        }

                        // The history holds only the points batched into this MOVE event, so x[0]
                        // is the oldest x of the batch and the 110 threshold is measured within
                        // one batch, not across the whole drag.
                        val historySize = historySize
                        val x = FloatArray(historySize)
                        val y = FloatArray(historySize)

                        for (i in 0 until historySize) {
                            x[i] = getHistoricalX(i)
                            y[i] = getHistoricalY(i)
                        }
                        val sizeX = getX()
                        if(x.isNotEmpty() && fragmentIndex != 99) {
                            // Moving right by more than 110 steps back in the ring and wraps 0 to
                            // 3; moving left steps forward and wraps 3 to 0. For example, a right
                            // swipe at index 0 gives 3, which shows the CIE Luv chart and hides
                            // the spectrum chart.
                            if (sizeX - x[0] > 110) {
                                fragmentIndex--
                                if(fragmentIndex < 0)
                                    fragmentIndex = 3
                                changeCurrentFragment(NobiProfile.FRAGMENT_MOVE_RIGHT)
                                isMoved = true
                            }
                            else if(sizeX - x[0]<-110) {
                                fragmentIndex++
                                if(fragmentIndex > 3)
                                    fragmentIndex = 0
                                changeCurrentFragment(NobiProfile.FRAGMENT_MOVE_LEFT)
                                isMoved = true
                            }
                        }
                    }
                }
                // Resetting isMoved here lets the next gesture switch again.
                MotionEvent.ACTION_UP -> {
                    isMoved = false
                    // contentDescription is a second state bit for the panel. A tap outside the
                    // open panel hides it but leaves the description on visible. btn_setting's
                    // click, which super dispatches after this block, then only flips the
                    // description to invisible, so a tap on the settings button that closes the
                    // panel does not reopen it.
                    if(container_parameter.visibility == View.GONE && container_parameter.contentDescription == getString(R.string.text_container_parameter_visible))
                        container_parameter.contentDescription = getString(R.string.text_container_parameter_invisible)
                    else if(container_parameter.visibility == View.GONE && container_parameter.contentDescription == getString(R.string.text_container_parameter_invisible))
                        return super.dispatchTouchEvent(event)
                    else {
                        // Compares the touch with the panel's rectangle on screen; a touch beyond
                        // any of its four sides hides the panel.
                        val location = IntArray(2)
                        container_parameter.getLocationOnScreen(location)
                        if(getX() < location[0])
                            container_parameter.visibility = View.GONE
                        else if(getX() > location[0] + container_parameter.width || getY() < location[1])
                            container_parameter.visibility = View.GONE
                        else if(getY() > location[1] + container_parameter.height)
                            container_parameter.visibility = View.GONE
                    }
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }

    /**
     * The fragment to show comes from the new fragmentIndex. The one to hide is where the swipe
     * came from: index+1 after a right swipe and index-1 after a left one, both wrapping. Index 0
     * after a right swipe keeps the default hide, the photon chart.
     */
    private fun changeCurrentFragment(direction: String) {
        val transaction = manger.beginTransaction()
        var tempShow: Fragment = spectrumFragment
        var tempHide: Fragment = photonFragment
        when(fragmentIndex) {
            0 -> {
                tempShow = spectrumFragment
                if(direction == NobiProfile.FRAGMENT_MOVE_LEFT) tempHide = cieLuvFragment
            }
            1 -> {
                if(direction == NobiProfile.FRAGMENT_MOVE_RIGHT) {
                    tempShow = photonFragment
                    tempHide = cie1931Fragment
                }
                else if(direction == NobiProfile.FRAGMENT_MOVE_LEFT) {
                    tempShow = photonFragment
                    tempHide = spectrumFragment
                }
            }
            2 -> {
                if(direction == NobiProfile.FRAGMENT_MOVE_RIGHT) {
                    tempShow = cie1931Fragment
                    tempHide = cieLuvFragment
                }
                else if(direction == NobiProfile.FRAGMENT_MOVE_LEFT) {
                    tempShow = cie1931Fragment
                    tempHide = photonFragment
                }
            }
            3 -> {
                if(direction == NobiProfile.FRAGMENT_MOVE_RIGHT) {
                    tempShow = cieLuvFragment
                    tempHide = spectrumFragment
                }
                else if(direction == NobiProfile.FRAGMENT_MOVE_LEFT) {
                    tempShow = cieLuvFragment
                    tempHide = cie1931Fragment
                }
            }
        }

        // The animation pair is set again before show because setCustomAnimations applies only to
        // operations added after it. A right swipe enters from the left; a left swipe uses the
        // mirrored pair.
        if(direction == NobiProfile.FRAGMENT_MOVE_RIGHT) {
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right)
            transaction.hide(tempHide)
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right)
            transaction.show(tempShow)
        }
        else if(direction == NobiProfile.FRAGMENT_MOVE_LEFT) {
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
            transaction.hide(tempHide)
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
            transaction.show(tempShow)
        }
        transaction.commit()

    }

    /**
     * Handles the service's broadcasts by updating the connection icon, sensor info, battery and
     * plots. It receives them only while registered, from onResume to onPause.
     */
    private val myReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            if(intent?.action != null) when(intent.action) {
                NobiProfile.GATT_CONNECTED -> {
                    img_connect_state.setImageResource(R.drawable.ic_bluetooth_searching_white)
                    img_connect_state.contentDescription = getString(R.string.text_connect_state_connected)
                    // Because the wavelengths are cleared on connect, a fresh GET_WAVELENGTH must
                    // arrive before swiping and the metric readouts work again.
                    waveLengthArray = null
                }
                NobiProfile.GET_SPECTRUM -> {
                    // Drops spectra that arrive after the user stopped measuring. The onPause
                    // marker state, text stop with description start, still passes.
                    if (btn_calc.text == getString(R.string.btn_start) && btn_calc.contentDescription == getString(R.string.btn_start))
                        return
                    integralTime = intent.getIntExtra("IntegralTime", 0)
                    spectrumX = intent.getFloatExtra("SpectrumX", 0f)
                    spectrumY = intent.getFloatExtra("SpectrumY", 0f)
                    spectrumZ = intent.getFloatExtra("SpectrumZ", 0f)
                    // Spinner positions are integral time minus one; an IntegralTime of 32 selects
                    // position 31.
                    spinner_integral_time.setSelection(integralTime!! - 1)
                    plotSpectrum(
                        intent.getFloatArrayExtra("Spectrum"),
                        intent.getBooleanExtra("IsSaturated", false),
                        intent.getFloatArrayExtra("Reflection")
                    )
                    // In continuous mode each result immediately requests the next spectrum with
                    // the current spinner settings. Otherwise the button returns to start and the
                    // device goes to standby.
                    if (switch_continuous_mode.isChecked)
                        getSpectrum()
                    else {
                        processUI(NobiProfile.APP_STATE_ENABLE)
                        btn_calc.contentDescription = getString(R.string.btn_start)
                        btn_calc.text = getString(R.string.btn_start)
                        mService.stmStandBy()
                    }
                }
                NobiProfile.GATT_CONNECTING -> {
                    img_connect_state.setImageResource(R.drawable.ic_bluetooth_searching_white)
                    img_connect_state.contentDescription = getString(R.string.text_connect_state_disconnected)
                }
                NobiProfile.GATT_DISCONNECTED -> {
                    img_connect_state.setImageResource(R.drawable.ic_bluetooth_disable_white)
                    img_connect_state.contentDescription = getString(R.string.text_connect_state_disconnected)
                    // A disconnect disables every control and resets the measurement button.
                    processUI(NobiProfile.APP_STATE_RESET)
                }
                NobiProfile.GET_WAVELENGTH -> waveLengthArray = intent.getShortArrayExtra("Wavelength")
                NobiProfile.GET_SENSORID -> {
                    // Shows the address of the device held here, so device must already be set
                    // when this broadcast arrives.
                    text_sensor_id_value.text = intent.getStringExtra("SensorID")
                    text_sensor_id2.text = device!!.address
                }
                NobiProfile.WHITE_CORRECTION -> {
                    Toast.makeText(applicationContext, "White Correction Finish", Toast.LENGTH_SHORT).show()
                    processUI(NobiProfile.APP_STATE_ENABLE)
                    // After white correction the integral time spinner moves to the reported
                    // value, 32 when absent, and frame average moves to position 39.
                    spinner_integral_time.setSelection(intent.getIntExtra("IntegralTime", 32) - 1)
                    spinner_frame_average.setSelection(39)
                }
                NobiProfile.GET_SYSTEM_INFO -> {
                    // When the device reports automatic measuring, this screen clears itself and
                    // opens the periodic measurement screen with request code 7. Its result comes
                    // back through onActivityResult into navDirectionCheck.
                    if(intent.getBooleanExtra("IsAutoMeasuring", false)) {
                        clearAllData()
                        val intent = Intent(this@MainActivity, PeriodicalMeasurmentActivity::class.java)
                        startActivityForResult(intent, NobiProfile.NAV_TO_PERIODICAL_MEASUREMENT)
                        return
                    }
                    text_battery_value.text = intent.getIntExtra("Battery", 0).toString()
                    text_battery_value.append("%")
                    // While measuring, only the battery is refreshed and the controls keep their
                    // running state.
                    if (btn_calc.text == getString(R.string.btn_stop))
                        return
                    img_connect_state.setImageResource(R.drawable.ic_bluetooth_connected_white)
                    img_connect_state.contentDescription = getString(R.string.text_connect_state_connected)
                    processUI(NobiProfile.APP_STATE_ENABLE)
                    // Through this path onServiceReady runs only once per activity instance,
                    // guarded by isServiceReady.
                    if(!isServiceReady)
                        onServiceReady()
                }
                NobiProfile.GET_DEVICE_TYPE -> {
                    // Calls onServiceReady every time. For types other than 1024 it marks the link
                    // connected itself and shows a dash for the battery, since battery values are
                    // shown only for type 1024.
                    deviceType = intent.getShortExtra("DeviceType", 0).toInt()
                    onServiceReady()
                    if (deviceType != NobiProfile.DEVICE_PERIODICAL) {
                        img_connect_state.setImageResource(R.drawable.ic_bluetooth_connected_white)
                        img_connect_state.contentDescription = getString(R.string.text_connect_state_connected)
                        text_battery_value.text = "-"
                        processUI(NobiProfile.APP_STATE_ENABLE)
                    }
                }
                NobiProfile.DEVICE_NOT_SUPPORT -> {
                    // For an unsupported device the controls are disabled and the address label is
                    // cleared.
                    Toast.makeText(applicationContext, R.string.text_spectrum_periodic_notSupport, Toast.LENGTH_SHORT).show()
                    text_sensor_id2.text = ""
                    processUI(NobiProfile.APP_STATE_RESET)
                }
            }
        }
    }

    /**
     * Routes by code: 10 opens the reflection screen, 3 the records and 7 periodic measurement,
     * each started for a result with the same code so a child's Direct extra can chain into the
     * next screen. Any other value, including the default 2 and null, returns to home and closes
     * the drawer. It returns false only when periodic measurement is refused.
     */
    private fun navDirectionCheck(direction: Int?): Boolean {
        when(direction) {
            NobiProfile.NAV_TO_REFLECTION -> startActivityForResult(Intent(this, ReflectionActivity::class.java), NobiProfile.NAV_TO_REFLECTION)
            NobiProfile.NAV_TO_RECORDACTIVITY -> startActivityForResult(Intent(this, RecordActivity::class.java), NobiProfile.NAV_TO_RECORDACTIVITY)
            NobiProfile.NAV_TO_PERIODICAL_MEASUREMENT -> {
                // Periodic measurement is offered only for device type 1024; otherwise the menu is
                // reset to home.
                if (deviceType != NobiProfile.DEVICE_PERIODICAL) {
                    Toast.makeText(this@MainActivity, R.string.text_spectrum_periodic_notSupport, Toast.LENGTH_LONG).show()
                    nav_view.setCheckedItem(R.id.nav_home)
                    return false
                }
                startActivityForResult(Intent(this@MainActivity, PeriodicalMeasurmentActivity::class.java), NobiProfile.NAV_TO_PERIODICAL_MEASUREMENT)
            }
            else -> {
                nav_view.setCheckedItem(R.id.nav_home)
                drawer_layout.closeDrawers()
            }
        }

        return true
    }

    /**
     * Request 9 is the Bluetooth enable prompt and 8 the device scan. Results from 3, 7 and 10 may
     * name the next screen to open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            NobiProfile.ENABLE_BLE -> {
                val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                // If Bluetooth is still off, nothing more happens; otherwise the scan screen opens
                // with request 8.
                if (!mBluetoothAdapter.isEnabled)
                    return
                val intent = Intent("nobi.action.SCAN")
                startActivityForResult(intent, NobiProfile.SCAN_REQUEST)
            }
            NobiProfile.SCAN_REQUEST -> {
                if (data != null) {
                    // The scan result carries the chosen BluetoothDevice. The label shows its
                    // name, or its address when the name is null, and the service connects to it
                    // at once.
                    device = data.getParcelableExtra<Parcelable>("Device") as BluetoothDevice
                    if (device!!.name != null) {
                        text_device.text = device!!.name
                        text_sensor_id2.text = device!!.address
                    }
                    else {
                        text_device.text = device!!.address
                    }
                    mService.bleConnect(device!!)
                }
            }
            // A missing result or Direct extra becomes 2, which returns to home.
            NobiProfile.NAV_TO_RECORDACTIVITY, NobiProfile.NAV_TO_PERIODICAL_MEASUREMENT, NobiProfile.NAV_TO_REFLECTION -> navDirectionCheck(data?.getIntExtra("Direct", 2))
        }
    }

    /**
     * Requests permissions with code 1001 without waiting for the answer and warns when there is
     * no active network. Controls start disabled until the service reports a connection, and the
     * default switch and spinner values are set before the listeners are attached.
     */
    private fun init() {
        ActivityCompat.requestPermissions(
            this, arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ), 1001
        )

        val connectManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = connectManager.activeNetworkInfo
        if (info == null) {
            Toast.makeText(applicationContext, "Please turn on your WiFi or Mobile network", Toast.LENGTH_SHORT).show()
        }

        processUI(NobiProfile.APP_STATE_RESET)
        switch_continuous_mode.isChecked = true
        switch_spectrum_background_color.isChecked = true
        spinner_frame_average_ae.setSelection(1)
        spinner_frame_average.setSelection(9)
        // Position 31 matches the receiver's mapping of integral time minus one, so it stands for
        // 32.
        spinner_integral_time.setSelection(31)

        itemDAO = ItemDAO(applicationContext)

        // Tapping the device label asks to enable Bluetooth first (request 9), or goes straight to
        // the scan (request 8) when it is already on.
        text_device.setOnClickListener( object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (BluetoothAdapter.getDefaultAdapter() != null) {
                    val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                    if (!mBluetoothAdapter.isEnabled) {
                        val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                        startActivityForResult(intent, NobiProfile.ENABLE_BLE)
                    }
                    else {
                        val intent = Intent("nobi.action.SCAN")
                        startActivityForResult(intent, NobiProfile.SCAN_REQUEST)
                    }
                }
                else {
                    Toast.makeText(applicationContext, "Your Device dose not support Bluetooth", Toast.LENGTH_SHORT).show()
                }
            }
        })
        btn_white_correction.setOnClickListener( object : View.OnClickListener {
            override fun onClick(v: View?) {
                whiteCorrection()
            }
        })
        // btn_calc's contentDescription holds the measurement state. Start begins a measurement
        // with the other controls locked; APP_STATE_RESET also disables this button, so it is
        // re-enabled right after. Stop ends the measurement and puts the device on standby.
        btn_calc.setOnClickListener( object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (btn_calc.contentDescription == getString(R.string.btn_start)) {
                    processUI(NobiProfile.APP_STATE_RESET)
                    btn_calc.contentDescription = getString(R.string.btn_stop)
                    btn_calc.text = getString(R.string.btn_stop)
                    btn_calc.isEnabled = true
                    getSpectrum()
                }
                else {
                    processUI(NobiProfile.APP_STATE_ENABLE)
                    btn_calc.contentDescription = getString(R.string.btn_start)
                    btn_calc.text = getString(R.string.btn_start)
                    mService.stmStandBy()
                }
            }
        })
        // Opens the panel only from the fully closed state. When the panel is gone but still
        // marked visible, the tap only resets the marker (see dispatchTouchEvent).
        btn_setting.setOnClickListener( object : View.OnClickListener {
            override fun onClick(v: View?) {
                if(container_parameter.visibility == View.GONE && container_parameter.contentDescription == getString(R.string.text_container_parameter_invisible)) {
                    container_parameter.visibility = View.VISIBLE
                    container_parameter.contentDescription = getString(R.string.text_container_parameter_visible)
                }
                else if(container_parameter.visibility == View.GONE && container_parameter.contentDescription == getString(R.string.text_container_parameter_visible)) {
                    container_parameter.contentDescription = getString(R.string.text_container_parameter_invisible)
                }
            }
        })
        btn_save.setOnClickListener(SaveDialogClickListener(this@MainActivity))
        // Toggles the link: it disconnects when the selected device is the service's current,
        // connected one, and otherwise connects to it.
        img_connect_state.setOnClickListener( object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (device != null) {
                    if(device == mService.currentDevice && mService.connectState)
                        mService.bleDisconnect()
                    else
                        mService.bleConnect(device!!)
                }
                else
                    Toast.makeText(applicationContext, "Please select device first!", Toast.LENGTH_LONG).show()
            }
        })
        // The background colour switch applies only to the spectrum and photon charts.
        switch_spectrum_background_color.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                spectrumFragment.onSpectrumColorSwitchChanged(isChecked)
                photonFragment.onSpectrumColorSwitchChanged(isChecked)
            }
        })
        spinner_emissive_reflective_case.onItemSelectedListener = SpinnerItemSelectedListener(this@MainActivity)

    }

    /**
     * State 0 disables the controls and resets the measurement button to start. State 1 enables
     * them, but white correction only when Reflective is selected, and otherwise leaves that
     * button as it was. Other values do nothing.
     */
    fun processUI(state: Int) {
        when (state) {
            NobiProfile.APP_STATE_RESET -> {
                btn_calc.isEnabled = false
                btn_setting.isEnabled = false
                btn_save.isEnabled = false
                btn_white_correction.isEnabled = false
                btn_calc.text = getString(R.string.btn_start)
                btn_calc.contentDescription = getString(R.string.btn_start)
            }
            NobiProfile.APP_STATE_ENABLE -> {
                btn_calc.isEnabled = true
                btn_setting.isEnabled = true
                btn_save.isEnabled = true
                if (spinner_emissive_reflective_case.selectedItem == "Reflective")
                    btn_white_correction.isEnabled = true
            }
        }
    }

    /**
     * Resets the readouts, the stored spectra and the device label, and empties the three data
     * charts while keeping the current wavelength axis.
     */
    private fun clearAllData() {
        processUI(NobiProfile.APP_STATE_RESET)
        text_spectrum_cct_value.text = ""
        text_spectrum_cri_value.text = ""
        text_spectrum_lux_value.text = ""
        text_spectrum_ppfd_value.text = ""
        reflectionAr = null
        dataAr = null
        text_device.text = getString(R.string.text_device)
        reflectionFragment.clearAllData(waveLengthArray)
        spectrumFragment.clearAllData(waveLengthArray)
        photonFragment.clearAllData(waveLengthArray)
    }

    /**
     * Builds the filter of service actions the receiver listens for; it is called from onResume
     * and paired with unregisterReceiver in onPause.
     */
    private fun registerReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(NobiProfile.GATT_CONNECTED)
        intentFilter.addAction(NobiProfile.GATT_DISCONNECTED)
        intentFilter.addAction(NobiProfile.GATT_CONNECTING)
        intentFilter.addAction(NobiProfile.SERVICE_FOUND)
        intentFilter.addAction(NobiProfile.WRITE_CMD_ALREADY)
        intentFilter.addAction(NobiProfile.GET_SENSORID)
        intentFilter.addAction(NobiProfile.GET_WAVELENGTH)
        intentFilter.addAction(NobiProfile.GET_STANDBY)
        intentFilter.addAction(NobiProfile.GET_SPECTRUM)
        intentFilter.addAction(NobiProfile.WHITE_CORRECTION)
        intentFilter.addAction(NobiProfile.GET_DEVICE_TYPE)
        intentFilter.addAction(NobiProfile.GET_SYSTEM_INFO)
        intentFilter.addAction(NobiProfile.DEVICE_NOT_SUPPORT)
        // On Android 13 and later the receiver is registered as not exported, so broadcasts from
        // other apps cannot reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(myReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        }
        else {
            registerReceiver(myReceiver, intentFilter)
        }
    }

    /**
     * Set once the fragments have been told that the service is ready.
     */
    private var isServiceReady = false
    /**
     * Hands the application to each data fragment. When wavelengths are known, it plots an
     * all-zero spectrum of the same length so the charts start on the device's axis; a 288-entry
     * table gives 288 zeros.
     */
    private fun onServiceReady() {
        spectrumFragment.onServiceReady(this@MainActivity.application)
        photonFragment.onServiceReady(this@MainActivity.application)
        reflectionFragment.onServiceReady(this@MainActivity.application)
        if (waveLengthArray != null) {
            spectrumFragment.plotSpectrum(FloatArray(waveLengthArray!!.size), waveLengthArray, false)
            photonFragment.plotSpectrum(FloatArray(waveLengthArray!!.size), waveLengthArray, false)
            reflectionFragment.plotSpectrum(FloatArray(waveLengthArray!!.size), waveLengthArray, false)
        }
        isServiceReady = true
    }

    /**
     * Locks the controls while the service runs white correction; the WHITE_CORRECTION broadcast
     * re-enables them.
     */
    fun whiteCorrection() {
        processUI(NobiProfile.APP_STATE_RESET)
        mService.whiteCorrection()
        Toast.makeText(this@MainActivity, "Correcting", Toast.LENGTH_SHORT).show()
    }

    /**
     * The spinner items are numeric strings parsed with toInt. Auto exposure is on for any choice
     * other than Disable.
     */
    private fun getSpectrum() {
        val intergralTime = spinner_integral_time.selectedItem as String
        val frameAverage = spinner_frame_average.selectedItem as String
        val frameAverageAE = spinner_frame_average_ae.selectedItem as String
        val isAE: Boolean = frameAverageAE != "Disable"
        mService.getSpectrum(intergralTime.toInt(), frameAverage.toInt(), isAE)
    }

    /**
     * State shared with other classes: the last integral time, whether the current spectrum was
     * saved, and saturation as the string yes or not.
     */
    var integralTime: Int? = null
    var isSpectrumSaved = false
    var isSaturate: String? = null
    /**
     * On bind, copies the device, type, wavelengths, sensor id and battery from the service, so
     * the screen matches a connection made before this activity instance existed.
     */
    private val mConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as BleService.LocalBinder
            mService = binder.getService()
            mBound = true
            device = mService.currentDevice
            deviceType = mService.currentDeviceType
            if(device != null)
                text_device.text = if(device!!.name != null) device!!.name else device!!.address
            if (mService.connectState) {
                img_connect_state.setImageResource(R.drawable.ic_bluetooth_connected_white)
                img_connect_state.contentDescription = getString(R.string.text_connect_state_connected)
                waveLengthArray = mService.currentWavelength
                // The charts are reset to the wavelength axis only when no spectrum is held.
                if(waveLengthArray != null && dataAr == null) {
                    onServiceReady()
                }
                text_sensor_id_value.text = mService.currentSensorId
                text_sensor_id2.text = device!!.address
                // Text stop with description start is the marker onPause leaves for a running
                // measurement, so measuring restarts here and the description returns to stop.
                if (btn_calc.contentDescription == getString(R.string.btn_start) && btn_calc.text == getString(R.string.btn_stop)) {
                    getSpectrum()
                    btn_calc.contentDescription = getString(R.string.btn_stop)
                }
                else {
                    processUI(NobiProfile.APP_STATE_ENABLE)
                }
                // For type 1024, an ongoing automatic measurement sends the user straight to the
                // periodic screen; otherwise the stored battery level is shown.
                if(deviceType == NobiProfile.DEVICE_PERIODICAL) {
                    if(mService.currentAutoMeasurement) {
                        clearAllData()
                        val intent = Intent(this@MainActivity, PeriodicalMeasurmentActivity::class.java)
                        startActivityForResult(intent, NobiProfile.NAV_TO_PERIODICAL_MEASUREMENT)
                    }
                    else {
                        text_battery_value.text = mService.currentBattery.toString()
                        text_battery_value.append("%")
                    }
                }
                else {
                    text_battery_value.text = "- "
                }
            }
            else {
                img_connect_state.setImageResource(R.drawable.ic_bluetooth_disable_white)
                img_connect_state.contentDescription = getString(R.string.text_connect_state_disconnected)
                processUI(NobiProfile.APP_STATE_RESET)
            }
        }
        // The system calls this only when the service is lost unexpectedly; unbindService does not
        // call it.
        override fun onServiceDisconnected(arg0: ComponentName?) {
            mBound = false
        }
    }

    /**
     * Stores the new spectrum, plots it and fills the readouts. In Emissive mode the charts get
     * the raw spectrum and the metrics come from the broadcast's XYZ. In Reflective mode with a
     * reflection array, everything is derived from the reflection multiplied by D65. Reflective
     * mode without one plots the raw spectrum and asks for white correction.
     */
    private fun plotSpectrum(fArray: FloatArray, isSaturated: Boolean, reflect: FloatArray?) {
        isSpectrumSaved = false
        lastTime = Date().time
        dataAr = fArray
        reflectionAr = reflect
        isSaturate = if (isSaturated) "yes" else "not"

        // Every readout starts as a dash and keeps it unless its calculation succeeds.
        var cct : String? = " - "
        var ppfd : String? = " - "
        var lux : String? = " - "
        var cri : String? = " - "
        var ra : String? = " - "

        if(spinner_emissive_reflective_case.selectedItem.toString() == "Emissive") {
            spectrumFragment.plotSpectrum(fArray, waveLengthArray, isSaturated)
            photonFragment.plotSpectrum(fArray, waveLengthArray, isSaturated)
            spectrumFragment.drawText("")
            cie1931Fragment.drawData(spectrumX!!, spectrumY!!, spectrumZ!!)
            cieLuvFragment.drawData(spectrumX!!, spectrumY!!, spectrumZ!!)
            // Lux is Y rounded to a whole number; a Y of 523.6 shows as 524.
            lux = String.format("%.0f", spectrumY)
            cct = TCSData.calculateCCT(spectrumX!!, spectrumY!!, spectrumZ!!).toInt().toString()
            val ra1 = TCSData.calculateCRI(fArray, waveLengthArray?.get(0) ?: 400, false)
            // A CRI of -1.0 means no result, so the CRI readout keeps its dash.
            if(ra1 != -1.0) {
                ra = String.format("%.0f", ra1)
                cri = ra
            }
            // Without wavelengths an axis starting at 400 is used, where index c gives 400 + c.
            val waveLength:ShortArray = if (waveLengthArray != null) waveLengthArray!! else ShortArray(fArray.size) { c -> (c + 400).toShort() }
            ppfd = Photometry.calculatePPFD(fArray, waveLength).toInt().toString()
        }
        else if(spinner_emissive_reflective_case.selectedItem.toString() == "Reflective") {
            if(reflect != null) {
                val xyz = IlluminantData.getXYZFromD65timesReflection(reflect)
                reflectionFragment.plotSpectrum(reflect, waveLengthArray, isSaturated)
                spectrumFragment.plotSpectrum(IlluminantData.multiplyD65(reflect, waveLengthArray!![0]), waveLengthArray, isSaturated)
                photonFragment.plotSpectrum(IlluminantData.multiplyD65(reflect, waveLengthArray!![0]), waveLengthArray, isSaturated)
                spectrumFragment.drawText("Relative SPD under D65 illuminant.")
                cie1931Fragment.drawData(xyz[0].toFloat(), xyz[1].toFloat(), xyz[2].toFloat())
                cieLuvFragment.drawData(xyz[0].toFloat(), xyz[1].toFloat(), xyz[2].toFloat())
                lux = String.format("%.0f", xyz[1])
                cct = TCSData.calculateCCT(xyz[0].toFloat(), xyz[1].toFloat(), xyz[2].toFloat()).toInt().toString()
                // The start wavelength is left at its default here
                val ra1 = TCSData.calculateCRI(IlluminantData.multiplyD65(reflect, waveLengthArray!![0]), checkIsIlluminant = false)
                // This first call only decides whether CRI is available; the value shown comes
                // from a second call that passes the device's first wavelength.
                if (ra1 != -1.0) {
                    val converd = IlluminantData.multiplyD65(reflect, waveLengthArray!![0])
                    ra = String.format("%.0f", TCSData.calculateCRI(converd, waveLengthArray!![0], false))
                    cri = ra
                }
                val waveLength:ShortArray = if (waveLengthArray != null) waveLengthArray!! else ShortArray(fArray.size) { c -> (c + 400).toShort() }
                ppfd = Photometry.calculatePPFD(IlluminantData.multiplyD65(reflect, waveLengthArray!![0]), waveLength).toInt().toString()
            }
            else {
                spectrumFragment.plotSpectrum(fArray, waveLengthArray, isSaturated)
                photonFragment.plotSpectrum(fArray, waveLengthArray, isSaturated)
                Toast.makeText(applicationContext, "Need White Correction.", Toast.LENGTH_SHORT).show()
            }
        }


        // Metrics are blanked when wavelengths are missing or the first wavelength is outside 0 to
        // 400. A start of 340 keeps them and 450 blanks them, the same limit above which swiping
        // is ignored.
        if(waveLengthArray == null || waveLengthArray!![0] < 0 || 400 < waveLengthArray!![0]) {
            lux = " - "
            ppfd = " - "
            cct = " - "
            cri = " - "
            ra = " - "
        }

        text_spectrum_cct_value.text = cct
        text_spectrum_cri_value.text = cri
        text_spectrum_lux_value.text = lux
        text_spectrum_ppfd_value.text = ppfd
    }
}
