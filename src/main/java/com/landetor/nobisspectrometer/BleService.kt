/*
 * Runs a foreground Android service that owns one Bluetooth LE link to an NSP32 spectrometer and
 * passes its results to the rest of the app as broadcasts. bleConnect builds an NSP32 object whose
 * DataChannel writes outgoing packets to the RX characteristic. GATT notifications on the TX
 * characteristic are fed back into NSP32, which calls the packet listener. After connecting,
 * service discovery enables notifications and then asks for sensor ID, wavelengths and device
 * model, in that order. Each command is tagged with the rolling userCode, which also lets the
 * listener tell correction scans from ordinary ones; replies are handled on the main thread.
 */
package com.landetor.nobisspectrometer

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import com.landetor.nobiscolorimetry.colorimetry.IlluminantData
import com.landetor.nobiscolorimetry.colorimetry.SpectrumReflection
import com.landetor.nobisspectrometer.nobisdatabase.ItemDAO
import com.landetor.nobisspectrometer.nobisdatabase.SpectrumData
import com.solrolin.NSP32.CmdCodeEnum
import com.solrolin.NSP32.DataChannel
import com.solrolin.NSP32.NSP32
import com.solrolin.NSP32.RecordInfo
import com.solrolin.NSP32.ReturnPacket
import com.solrolin.NSP32.ReturnPacketReceivedListener
import com.solrolin.NSP32.SpectrumInfo
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BleService : Service() {

    /**
     * Handed out by onBind so bound clients can call the service's methods directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): BleService {
            return this@BleService
        }
    }

    /**
     * Replaced with a new instance on every bleConnect and set to null on disconnect, so every
     * command call uses ?. and silently does nothing while unconnected.
     */
    var nsp32: NSP32? = null
    /**
     * Assigned only in the STATE_CONNECTED callback, not in bleConnect, so a non-null value means
     * the link is up; connectState and every send path depend on this.
     */
    private var gattSp : BluetoothGatt? = null
    /** The client of the last connection attempt, closed when it is replaced before it connects. */
    private var connectingGatt: BluetoothGatt? = null
    /** Packets waiting for the write before them to finish; the stack takes one write at a time. */
    private val pendingCmds = java.util.LinkedList<ByteArray>()
    private var isWriting = false
    private val mBinder = LocalBinder()
    private var device : BluetoothDevice? = null
    /**
     * Holds the white (illuminant) and black reference spectra; reflection is computed only from
     * what is stored here.
     */
    val spectrumReflection = SpectrumReflection()
    var wavelength: ShortArray? = null
    var sensorId: String? = null
    var battery = 0
    var isAutoMeasuring = false
    var deviceType = 0
    var userCode: Byte = 0
    /**
     * Guard so getSpectrum sends at most one acquisition at a time; cleared when a GetSpectrum
     * reply arrives or the link is reset.
     */
    var isGettingSpectrum = false//用來防止重複量測

    /**
     * Periodic GetSysInfo polling job, started only for the 0x400 device type and cancelled on
     * every disconnect or reconnect.
     */
    private var jobTimmer: Job? = null

    //downLoad
    var allRecordSize = 0
    /**
     * Captured when blackCorrection is called; a GetSpectrum reply is treated as the black
     * reference only if its user code equals this and isBlackCorrection is set.
     */
    var blackCorrectionUserCode: Byte = 0x70
    var whiteCorrectionUserCode: Byte = 0
    /**
     * Written as the title of every record stored during a download; replaced by getAllRecord.
     */
    var title = "Test.csv"
    var isWhiteCorrection = false
    var isBlackCorrection = false
    var itemDAO: ItemDAO? = null

    @SuppressLint("UnspecifiedImmutableFlag")
    override fun onCreate() {
        super.onCreate()
        val notiIntent = Intent(this, PendingActivity::class.java)
        val pi: PendingIntent = PendingIntent.getActivity(
            this,
            0,
            notiIntent,
            0
        )

        // On Android O and later a notification needs a channel, so "channel_service" is created
        // here with sound and vibration turned off; createNotification relies on this channel
        // already existing.
        val builder: Notification.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val builder = Notification.Builder(applicationContext, "channel_service")
            val name = "channel_name"
            val description = "description"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel("channel_service", name, importance)
            channel.description = description
            channel.vibrationPattern = null
            channel.setSound(null, null)
            val notificationManager = getSystemService(
                NOTIFICATION_SERVICE
            ) as NotificationManager
            notificationManager.createNotificationChannel(channel)
            builder.setChannelId("channel_service")
        } else {
            Notification.Builder(applicationContext)
        }
        builder.setSmallIcon(applicationContext.applicationInfo.icon)
            .setSound(null)
            .setVibrate(null)
            .setContentTitle("No Device Selected")
            .setContentText("")
            .setContentIntent(pi)
        startForeground(11, builder.build())
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    fun createNotification(title:String?,text:String){
        val notiIntent = Intent(this, PendingActivity::class.java)
        val pi: PendingIntent = PendingIntent.getActivity(
            this,
            0,
            notiIntent,
            0
        )
        val builder: Notification.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val builder = Notification.Builder(applicationContext, "channel_service")
            builder.setChannelId("channel_service")
        } else {
            Notification.Builder(applicationContext)
        }
        builder.setSmallIcon(applicationContext.applicationInfo.icon)
            .setSound(null)
            .setVibrate(null)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pi)
        val notification = builder.build()
        val notificationManager = getSystemService(
            NOTIFICATION_SERVICE
        ) as NotificationManager
        notificationManager.notify(11, notification)
    }

    /**
     * Only "nobi.action.BLE_STOP" has an effect, stopping the service; "nobi.action.BLE_START" is
     * accepted and ignored.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.action?.let {
            when (it) {
                NobiProfile.BLE_START -> {
                }
                NobiProfile.BLE_STOP -> stopSelf()
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent): IBinder {
        return mBinder
    }

    /**
     * If there is no adapter, returns without doing anything; if Bluetooth is off, only asks the
     * user to enable it, and the caller must call again afterwards.
     */
    fun bleConnect(device: BluetoothDevice){
        val bluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter() ?: return
        if (!bluetoothAdapter.isEnabled) {
            startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
        } else {
            // A fresh NSP32 is wired to this service's data channel and reply listener, so no
            // parser state carries over from an earlier link.
            nsp32 = NSP32(myDataChannel, myReceivedListener)
            if (gattSp == null) connectingGatt?.close()
            //Disconnect previous connection
            if (gattSp != null) {gattSp!!.close(); gattSp = null
                wavelength = null
                sensorId = null
                isGettingSpectrum = false
                jobTimmer?.cancel()
                jobTimmer = null
                pendingCmds.clear(); isWriting = false
            }
            // autoConnect is false, so this makes a direct connection attempt; the result arrives
            // in bleGattCallBack.onConnectionStateChange.
            connectingGatt = device.connectGatt(this, false, bleGattCallBack)
            this.device = device
            createNotification(device.name,"Connecting")
        }
    }

    /**
     * Does nothing unless a link is up; afterwards the state is reset the same way as in the
     * STATE_DISCONNECTED callback, except that userCode is left unchanged.
     */
    fun bleDisconnect(){
        if(gattSp != null){
            gattSp!!.close()//disconnect
            gattSp = null
            wavelength = null
            sensorId = null
            isGettingSpectrum = false
            nsp32 = null
            allRecordSize = 0
            itemDAO?.close(); itemDAO = null
            jobTimmer?.cancel()
            jobTimmer = null
            pendingCmds.clear(); isWriting = false
            broadcastUpdate(NobiProfile.GATT_DISCONNECTED)
            createNotification(device!!.name,"Disconnected")
        }
    }

    /**
     * True from STATE_CONNECTED until a disconnect, not merely while a connection attempt is
     * pending.
     */
    val connectState get() = gattSp != null
    val currentDevice get() = device
    val currentSensorId get() = sensorId
    val currentWavelength get() = wavelength
    val ifWhiteCorrection get() = spectrumReflection.illuminant != null
    val ifBlackCorrection get() = spectrumReflection.blackReference != null
    val currentDeviceType get() = deviceType
    val currentBattery get() = battery
    val currentAutoMeasurement get() = isAutoMeasuring
    /**
     * Non-null only when both references exist; the white spectrum is run through getReflection
     * and the result is converted to XYZ with the D65 data.
     */
    val getReflectionIlluminantXYZ get() =
        if(spectrumReflection.illuminant != null && spectrumReflection.blackReference != null)
            spectrumReflection.getReflection(spectrumReflection.illuminant as FloatArray)?.let { IlluminantData.getXYZFromD65timesReflection(it) } else null
    val getReflectionIlluminantSpectrum get() = spectrumReflection.illuminant
    val getReflectionBlackSpectrum get() = spectrumReflection.blackReference

    /**
     * Drops both references first, so a black correction has to be repeated after every white
     * correction.
     */
    fun whiteCorrection() {
        clearCorrectionReference()
        // A fresh user code lets the reply be matched to this request in the GetSpectrum branch of
        // the listener.
        userCodeGenerator()
        whiteCorrectionUserCode = userCode
        isWhiteCorrection = true
        // Uses a fixed integration time of 500, a frame average of 40 and auto exposure on.
        nsp32?.AcqSpectrum(userCode, 500, 40, true)//解光敏開起
    }

    fun blackCorrection(integralTime: Int) {
        // Reuses the current userCode without advancing it, so the tag is the one held at the
        // moment of the call.
        blackCorrectionUserCode = userCode
        isBlackCorrection = true
        nsp32?.AcqSpectrum(userCode, integralTime, 40, true)//解光敏開起
    }

    fun clearCorrectionReference(){
        spectrumReflection.illuminant = null
        spectrumReflection.blackReference = null
    }

    /**
     * Asks for the sensor ID and wavelengths first if they are still unknown; these commands are
     * sent ahead of the spectrum request.
     */
    fun getSpectrum(integralTime: Int, frameAverage:Int, enableAE:Boolean) {
        if(sensorId == null) getSensorID()
        if(wavelength == null) getWaveLength()
        if(!isGettingSpectrum){
            isGettingSpectrum = nsp32 != null
            userCodeGenerator()
            nsp32?.AcqSpectrum(userCode,integralTime,frameAverage,enableAE)//解光敏開起
        }
    }

    /**
     * All parameters are passed unchanged to the device's auto-measure command; isAutoMeasuring is
     * updated only when a later GetSysInfo reply arrives.
     */
    fun startPeriodicalMeasurement(startTime: Long, period: Int, count: Int, integralTime: Int,
                                   frameAverage:Int, enableAE:Boolean){
        userCodeGenerator()
        nsp32?.StartAutoMeasure(userCode,startTime,period,count,integralTime,frameAverage,enableAE)
    }

    /**
     * After stopping, it asks for system info so the UI gets fresh record counts, then puts the
     * device in standby; the stop and info commands share one user code.
     */
    fun stopPeriodicalMeasurement() {
        userCodeGenerator()
        nsp32?.StopAutoMeasure(userCode)
        nsp32?.GetSysInfo(userCode)
        nsp32?.Standby(0)
        isAutoMeasuring = false
    }

    /**
     * Starts a chained download: only index 0 is requested here, and each GetRecord reply requests
     * the next index until index reaches size - 1, then closes the DAO.
     */
    fun getAllRecord(size: Int,title:String) {
        if(size < 1) return
        allRecordSize = size
        itemDAO =  ItemDAO(this)
        this.title = title
        getRecord(0)
    }

    fun getRecord(index: Int){
        userCodeGenerator()
        nsp32?.GetRecord(userCode, index)
    }

    fun getSystemInfo() {
        userCodeGenerator()
        nsp32?.GetSysInfo(userCode)
    }

    private fun getDeviceType() {
        userCodeGenerator()
        nsp32?.GetDeviceModel(userCode)
    }

    fun setSystemTime() {
        userCodeGenerator()
        // Date().time is in milliseconds, so dividing by 1000 sends whole seconds since the epoch.
        nsp32?.SetSysTime(userCode, Date().time/ 1000)
    }

    /**
     * Rolls through the signed byte range: Byte plus 1 is computed as an Int, so 0x7F gives 128 %
     * 256 = 128, which toByte turns into -128; -1 gives 0.
     */
    fun userCodeGenerator(){
        userCode = ((userCode + 1) % 256).toByte()
    }

    /**
     * Sends sensor ID and wavelength requests, then the model query only if the DEVICE_MODEL
     * characteristic was found; otherwise the device is put in standby and type -1 is announced
     * straight away.
     */
    private fun nsp32init(){
        getSensorID()
        getWaveLength()
        if(deviceType != -1){
            getDeviceType()
        }
        else{
            stmStandBy()
            broadcastUpdate(NobiProfile.GET_DEVICE_TYPE,deviceType.toShort())
            createNotification(device!!.name,"Connected")
        }
    }

    fun stmStandBy(){
        nsp32?.Standby(0)
    }

    private fun getSensorID() {
        userCodeGenerator()
        nsp32?.GetSensorId(userCode)}

    private fun getWaveLength() {
        userCodeGenerator()
        nsp32?.GetWavelength(userCode)}

    /**
     * Every overload sends a plain broadcast; receivers must read the extras using the exact key
     * strings used below.
     */
    fun broadcastUpdate(intentAction: String) {sendBroadcast(Intent(intentAction))}
    private fun broadcastUpdate(intentAction: String, deviceType: Short) {
        val intent = Intent(intentAction)
        intent.putExtra("DeviceType", deviceType)
        sendBroadcast(intent)}
    private fun broadcastUpdate(intentAction: String, integralTime: Int) {
        val intent = Intent(intentAction)
        intent.putExtra("IntegralTime", integralTime)
        sendBroadcast(intent)}
    private fun broadcastUpdate(intentAction: String, sensorId:String) {
        val intent = Intent(intentAction)
        intent.putExtra("SensorID", sensorId)
        sendBroadcast(intent)}
    private fun broadcastUpdate(intentAction: String, waveLength: ShortArray) {
        val intent = Intent(intentAction)
        intent.putExtra("Wavelength", waveLength)
        sendBroadcast(intent)}
    fun broadcastUpdate(intentAction: String,integralTime: Int,
                        x:Float,y:Float,z:Float,
                        isSaturated:Boolean,spectrum:FloatArray,reflection:FloatArray?) {
        val intent = Intent(intentAction)
        intent.putExtra("IntegralTime", integralTime)
        intent.putExtra("SpectrumX", x)
        intent.putExtra("SpectrumY", y)
        intent.putExtra("SpectrumZ", z)
        intent.putExtra("IsSaturated", isSaturated)
        intent.putExtra("Spectrum", spectrum)
        intent.putExtra("Reflection", reflection)
        sendBroadcast(intent)}
    fun broadcastUpdate(intentAction: String, isAutoMeasuring:Boolean,numOfRecords:Int,
                        currentRecords:Int,batteryPercentage:Int,startTime:Long) {
        val intent = Intent(intentAction)
        intent.putExtra("IsAutoMeasuring", isAutoMeasuring)
        intent.putExtra("NumOfRecords", numOfRecords)
        intent.putExtra("CurrentRecords", currentRecords)
        intent.putExtra("Battery", batteryPercentage)
        intent.putExtra("StartTime", startTime)
        sendBroadcast(intent)}

    /**
     * Runs after service discovery. It checks that the transfer service and its RX characteristic
     * exist and broadcasts DEVICE_NOT_SUPPORT if they do not. It then turns on notifications for
     * the TX characteristic.
     */
    private fun enableTxNotification() {
        if(gattSp == null)return
        if(gattSp!!.getService(NobiProfile.SPECTRUM_TRANSFER_SERVICE_UUID) == null) {
            broadcastUpdate(NobiProfile.DEVICE_NOT_SUPPORT)
            return
        }
        if(gattSp?.getService(NobiProfile.SPECTRUM_TRANSFER_SERVICE_UUID)!!.getCharacteristic(NobiProfile.RX_CHAR_UUID) == null) {
            broadcastUpdate(NobiProfile.DEVICE_NOT_SUPPORT)
            return
        }
        val txChar = gattSp?.getService(NobiProfile.SPECTRUM_TRANSFER_SERVICE_UUID)!!.getCharacteristic(NobiProfile.TX_CHAR_UUID)
        // Standard Client Characteristic Configuration Descriptor; notifications only arrive once
        // ENABLE_NOTIFICATION_VALUE has been written to it on the peripheral.
        val CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
        gattSp?.setCharacteristicNotification(txChar, true)
        val descriptor = txChar.getDescriptor(CCCD)
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        spectrumReflection.illuminant = null
        // deviceType -1 marks a device without the DEVICE_MODEL characteristic; nsp32init checks
        // this to decide whether to query the model.
        deviceType = if(null == gattSp?.getService(NobiProfile.SPECTRUM_TRANSFER_SERVICE_UUID)!!.getCharacteristic(NobiProfile.DEVICE_MODEL_UUID)) -1 else 0
        // The descriptor write is started, then one second is allowed before the first commands go
        // out. If the link dropped in the meantime, the WRITE_COMMAND_ALREADY broadcast is
        // skipped.
        GlobalScope.launch(Dispatchers.Main){
            gattSp?.writeDescriptor(descriptor)
            delay(1000L)
            nsp32init()
            gattSp?:return@launch
            broadcastUpdate(NobiProfile.WRITE_CMD_ALREADY)
        }
    }

    /**
     * Every NSP32 packet goes out as one write to the RX characteristic, after the write before it
     * has finished; if the link, service or characteristic is missing, the packet is dropped, in
     * the last two cases with a DEVICE_NOT_SUPPORT broadcast.
     */
    fun sendCmd(pkt: ByteArray) {
        if(gattSp == null)return
        val service = gattSp?.getService(NobiProfile.SPECTRUM_TRANSFER_SERVICE_UUID)
        if(service == null) {
            broadcastUpdate(NobiProfile.DEVICE_NOT_SUPPORT)
            return
        }
        val rxChar= service.getCharacteristic(NobiProfile.RX_CHAR_UUID)
        if(rxChar == null) {
            broadcastUpdate(NobiProfile.DEVICE_NOT_SUPPORT)
            return
        }
        if (isWriting) { pendingCmds.add(pkt); return }
        rxChar.value = pkt
        isWriting = gattSp?.writeCharacteristic(rxChar) == true
    }

    private val myDataChannel: DataChannel = object : DataChannel {
        override fun SendData(pkt: ByteArray) {
            // NSP32 calls this with each encoded command, and the write is posted to the main
            // thread.
            GlobalScope.launch(Dispatchers.Main){sendCmd(pkt)}
        }
    }

    private val myReceivedListener: ReturnPacketReceivedListener = object : ReturnPacketReceivedListener {
        override fun OnReturnPacketReceived(pkt: ReturnPacket){
            // GATT notifications arrive off the main thread; this moves parsing results and all
            // state changes onto the main thread.
            GlobalScope.launch(Dispatchers.Main){
                if (!pkt.IsPacketValid()) return@launch
                when (pkt.CmdCode()) {
                    CmdCodeEnum.GetSensorId -> {
                        sensorId = pkt.ExtractSensorIdStr()
                        broadcastUpdate(NobiProfile.GET_SENSORID, sensorId!!)
                    }
                    CmdCodeEnum.GetWavelength -> {
                        wavelength = pkt.ExtractWavelengthInfo().Wavelength()
                        broadcastUpdate(NobiProfile.GET_WAVELENGTH, wavelength!!)
                    }
                    CmdCodeEnum.GetSpectrum -> {
                        isGettingSpectrum = false//解除設定False
                        val spectrumInfo: SpectrumInfo = pkt.ExtractSpectrumInfo()
                        val integralTime = spectrumInfo.IntegrationTime()
                        val x = spectrumInfo.X()
                        val y = spectrumInfo.Y()
                        val z = spectrumInfo.Z()
                        val isSaturated: Boolean = spectrumInfo.IsSaturated()
                        val spectrum = spectrumInfo.Spectrum()
                        when{
                            // Correction replies are identified by both the stored user code and
                            // the pending flag; a reply that matches neither becomes an ordinary
                            // measurement with reflection.
                            pkt.UserCode() == whiteCorrectionUserCode && isWhiteCorrection ->{
                                spectrumReflection.whiteCorrection(spectrum)
                                broadcastUpdate(NobiProfile.WHITE_CORRECTION, integralTime)
                                isWhiteCorrection = false
                            }
                            pkt.UserCode() == blackCorrectionUserCode && isBlackCorrection ->{
                                spectrumReflection.blackCorrection(spectrum)
                                broadcastUpdate(NobiProfile.BLACK_CORRECTION, integralTime)
                                isBlackCorrection = false
                            }
                            else ->{
                                // getReflection is applied to every ordinary spectrum, and its
                                // result may be null.
                                val reflection = spectrumReflection.getReflection(spectrum)
                                broadcastUpdate(NobiProfile.GET_SPECTRUM, integralTime,
                                    x,y,z,isSaturated,spectrum,reflection)
                            }
                        }
                    }
                    CmdCodeEnum.GetSysInfo -> {
                        val sysInfo = pkt.ExtractSysInfo()
                        val startTime = sysInfo.AutoMeasureActivateTime()
                        val isAutoMeasuring: Boolean = sysInfo.IsAutoMeasureOn()
                        val numOfRecords = sysInfo.AutoMeasureNumOfRecords()
                        val currentRecords = sysInfo.FlashMemNumOfSavedRecords()
                        // Battery voltage is mapped linearly from 3.3 V to 4.2 V onto 0 to 100:
                        // 3.75 V gives 0.45 * 100 / 0.9 = 50. The value is then clamped to 0..100.
                        var batteryPercentage = ((sysInfo.BatteryVoltage() - 3.3) * 100 / (4.2 - 3.3)).toInt()
                        if(batteryPercentage>100) batteryPercentage = 100
                        if(batteryPercentage<0) batteryPercentage = 0
                        // The stored level is never allowed to rise: a reading higher than the
                        // previous one is replaced by the previous one, so after battery = 100 is
                        // set for the 0x400 device, later readings can only fall or stay the same.
                        if(battery < batteryPercentage) batteryPercentage = battery//防止測mocroSD. 電池亂彈
                        battery = batteryPercentage
                        this@BleService.isAutoMeasuring = isAutoMeasuring
                        // Devices not in auto-measure mode are put back in standby after each
                        // status query.
                        if(!isAutoMeasuring)stmStandBy()
                        broadcastUpdate(NobiProfile.GET_SYSTEM_INFO, isAutoMeasuring,numOfRecords,currentRecords,batteryPercentage,startTime)
                        createNotification(device!!.name, "Battery: $batteryPercentage%")
                    }
                    CmdCodeEnum.GetDeviceModel -> {
                        val deviceModelInfo = pkt.ExtractDeviceModelInfo()
                        val deviceModelStr = deviceModelInfo.DeviceModelString()
                        // Only this exact model string is given deviceType 0x400; any other model
                        // is given 0.
                        deviceType = if(deviceModelStr == NobiProfile.DEVICE_DOSIMETER) NobiProfile.DEVICE_PERIODICAL else 0
                        createNotification(device!!.name, "Connected")
                        if(deviceType == NobiProfile.DEVICE_PERIODICAL) {
                            battery = 100//初始化
                            getSystemInfo()
                            setSystemTime()
                            // For the 0x400 device, polls system info every ten seconds after an
                            // initial ten-second wait, until the job is cancelled on disconnect.
                            jobTimmer = GlobalScope.launch(Dispatchers.Main){
                                delay(10000L)
                                while (true){userCodeGenerator();nsp32?.GetSysInfo(userCode);delay(10000L)}}
                        }
                        else{
                            stmStandBy()
                        }
                        broadcastUpdate(NobiProfile.GET_DEVICE_TYPE,deviceType.toShort())
                    }
                    CmdCodeEnum.Standby -> {
                        // The standby reply resets the tag counter to zero and returns before the
                        // shared decrement at the end.
                        userCode = 0x00//STM RESET
                        return@launch
                    }
                    CmdCodeEnum.GetRecord -> {
                        val recordInfo:RecordInfo = pkt.ExtractRecordInfo()
                        val address = device!!.address
                        val index = recordInfo.Index()
                        val integralTime = recordInfo.IntegrationTime()
                        val x = recordInfo.X()
                        val y = recordInfo.Y()
                        val z = recordInfo.Z()
                        val isSaturated: Boolean = recordInfo.IsSaturated()
                        val spectrum = recordInfo.Spectrum()
                        //Spectrum
                        var spectrumString = spectrum[0].toString()
                        for(i in 1 until spectrum.size){spectrumString += (", " + spectrum[i])}
                        //Wave Length
                        val waveLengthInt = wavelength?.contentToString()
                        // contentToString gives "[a, b]", and cutting off the first and last
                        // character leaves "a, b". If wavelength is null, the toString below turns
                        // the null into the text "null".
                        var waveLengthString: CharSequence? = waveLengthInt?.subSequence(1,waveLengthInt.length - 1)
                        //Comment
                        val commentString = if(isSaturated) "yes" else "not"
                        waveLengthString = waveLengthString.toString()
                        //CIE400 State
                        val x400 = if(wavelength?.get(0) != null) if(wavelength!![0]<=400) x else -1f else -1f
                        val y400 = if(wavelength?.get(0) != null) if(wavelength!![0]<=400) y else -1f else -1f
                        val z400 = if(wavelength?.get(0) != null) if(wavelength!![0]<=400) z else -1f else -1f
                        // Time() is multiplied by 1000, the inverse of the division in
                        // setSystemTime. sensorId!! requires that the GetSensorId reply arrived
                        // before the download.
                        itemDAO?.insert(SpectrumData(0,0,recordInfo.Time() * 1000,
                            title,
                            sensorId!!, commentString,integralTime,x400,y400,z400
                            ,
                            waveLengthString, spectrumString,
                            address, "",""))
                        broadcastUpdate(NobiProfile.GET_DONWLOAD_RECORD)
                        // The download continues until the record at allRecordSize - 1 has been
                        // stored; the chain relies on each reply carrying the index that was
                        // requested. A reply that comes after the link was reset, when
                        // allRecordSize is 0 again, finishes nothing.
                        if(index < allRecordSize - 1){
                            getRecord(index + 1)
                        }
                        else if(allRecordSize > 0){
                            allRecordSize = 0
                            broadcastUpdate(NobiProfile.DOWNLOAD_RECORD_FINISH)
                            itemDAO?.close()
                            itemDAO = null
                        }//確認下載完畢，最後一筆的 index == allRecordSize - 1

                    }
                    CmdCodeEnum.GetLastRecord -> {
                        val recordInfo:RecordInfo = pkt.ExtractRecordInfo()
                        val integralTime = recordInfo.IntegrationTime()
                        val x = recordInfo.X()
                        val y = recordInfo.Y()
                        val z = recordInfo.Z()
                        val isSaturated: Boolean = recordInfo.IsSaturated()
                        val spectrum = recordInfo.Spectrum()
                        broadcastUpdate(NobiProfile.GET_LAST_RECORD, integralTime,
                            x,y,z,isSaturated,spectrum,null)}
                    else -> {}
                }
                // Every valid reply except Standby lowers userCode by one, balancing the increment
                // made when the command was sent.
                userCode--//自己扣
            }
        }
    }

    // Gatt Call Back
    private var bleGattCallBack: BluetoothGattCallback = object :
        BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)

            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    broadcastUpdate(NobiProfile.GATT_CONNECTED)
                    // The GATT handle is kept only once the connection is confirmed, then
                    // discovery starts; onServicesDiscovered continues the setup.
                    gattSp = gatt//連到對的東西之後賦值
                    gattSp?.discoverServices()
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    broadcastUpdate(NobiProfile.GATT_DISCONNECTED)
                    // The disconnect broadcast is always sent, but the cleanup and the
                    // Disconnected notification happen only if a link had been established; the
                    // client of an attempt that never connected is closed.
                    if (gattSp != null) {
                        gattSp!!.close()
                        gattSp = null
                        nsp32 = null
                        isGettingSpectrum = false
                        wavelength = null
                        sensorId = null
                        // Unlike bleDisconnect, this path also resets the tag counter to zero.
                        userCode = 0
                        jobTimmer?.cancel()
                        jobTimmer = null
                        allRecordSize = 0
                        itemDAO?.close(); itemDAO = null
                        pendingCmds.clear(); isWriting = false
                        createNotification(device!!.name,"Disconnected")
                    } else gatt?.close()
                }
                BluetoothProfile.STATE_CONNECTING -> broadcastUpdate(NobiProfile.GATT_CONNECTING)
            }
        }
        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)
            // Setup goes on only after successful discovery; on failure nothing more happens and
            // the link stays without notifications.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(NobiProfile.SERVICE_FOUND)
                enableTxNotification()
            }
        }
        override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            // The stack has finished one write, so the next waiting packet can go out.
            GlobalScope.launch(Dispatchers.Main){ isWriting = false; pendingCmds.poll()?.let { sendCmd(it) } }
        }
        override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
            super.onCharacteristicChanged(gatt, characteristic)
            // Raw notification bytes go to NSP32, which assembles packets and calls
            // myReceivedListener for each complete one.
            characteristic?.let { nsp32?.OnReturnBytesReceived(it.value) }
        }

    }

    /**
     * Closes the GATT link, stops the polling job and closes the download's DAO when the service
     * is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        gattSp?.close()
        gattSp = null
        jobTimmer?.cancel()
        itemDAO?.close()
    }
}
