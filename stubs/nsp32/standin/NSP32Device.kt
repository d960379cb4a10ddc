/*
 * Stands in for the NSP32 spectrometer, a Bluetooth LE device this machine does not have. Under
 * Robolectric it is a BLE peripheral that the app finds with a scan and uses through the Android
 * API: connectGatt reaches it through Robolectric's connection interceptor, service discovery
 * offers NobiProfile's service (RX for commands, TX with its CCCD for notifications, DEVICE_MODEL),
 * and each command written to RX is answered through TX notifications of at most 20 bytes, framed
 * as NSP32's header comment describes. A write to RX is taken only once the one before it has been
 * acknowledged, as on Android. Every reply is computed from the settable state below: the
 * light in front of the sensor, the clock, the model string and the records that auto-measurement
 * stored. The spectrum in GetSpectrum and GetRecord replies is spectral irradiance (W/m²/nm), the
 * one its X, Y, Z (lux) are computed from; saturation is decided on the raw counts.
 */
package standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import com.landetor.nobiscolorimetry.colorimetry.CMF
import com.landetor.nobisspectrometer.NobiProfile
import com.solrolin.NSP32.CmdCodeEnum
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Random
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.roundToInt

class NSP32Device(
    /** Null: a device that advertises no name. */
    val name: String? = "NSP32",
    val address: String = "C0:FF:EE:00:32:01",
    /** False: a BLE device without the spectrometer service. */
    val hasSpectrometerService: Boolean = true,
    val hasDeviceModel: Boolean = true
) {
    /** The model string GetDeviceModel returns, e.g. "DOSIMETER v1.0.0". */
    var model = "NSP32 v1.0.0"
    val sensorId = byteArrayOf(0x4E, 0x53, 0x50, 0x33, 0x32)
    /** 135 points, 400 nm to 1070 nm in 5 nm steps. */
    val wavelengths = ShortArray(135) { (400 + 5 * it).toShort() }

    /** The light: a Planckian source of this colour temperature (K)... */
    var colourTemperature = 6500.0
    /** ...giving this many counts per millisecond at its brightest wavelength... */
    var brightness = 100.0
    /** ...optionally reflected off a sample with this reflectance per wavelength (nm). */
    var reflectance: ((Int) -> Double)? = null
    var batteryVoltage = 3.9f

    /** Seconds the device clock runs ahead of this machine's; SetSysTime sets it. */
    private var clockOffset = 0L
    private var autoSetupTime = 0L
    private var autoStart = 0L
    private var autoPeriod = 0
    private var autoCount = 0
    private var autoIntegralTime = 0
    private var autoFrameAvg = 0
    private var autoAE = false
    private var autoOn = false
    /** Stored records, each a GetRecord reply without its header and check byte. */
    private val records = ArrayList<ByteArray>()
    private val noise = Random(32)
    /** Commands are answered off the main thread, as a BLE stack delivers notifications. */
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "NSP32 stand-in").apply { isDaemon = true } }

    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private val tx = BluetoothGattCharacteristic(NobiProfile.TX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)

    init {
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor(ShadowBluetoothDevice.BluetoothGattConnectionInterceptor { connect(it) })
    }

    /** Puts the device in range: a scan now finds it. */
    fun advertise() {
        val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
        shadowOf(scanner).addScanResult(ScanResult(device, null, -50, System.nanoTime()))
    }

    /** Drops the link, as when the device goes out of range. */
    fun dropLink() {
        gatt?.let { shadowOf(it).notifyDisconnection(address) }
        gatt = null
    }

    /** Moves the device clock on, as time passes. */
    fun advanceClock(seconds: Long) {
        clockOffset += seconds
    }

    private fun now() = System.currentTimeMillis() / 1000 + clockOffset

    private fun connect(gatt: BluetoothGatt) {
        val shadow: ShadowBluetoothGatt = shadowOf(gatt)
        val service: BluetoothGattService
        if (hasSpectrometerService) {
            service = BluetoothGattService(NobiProfile.SPECTRUM_TRANSFER_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            service.addCharacteristic(BluetoothGattCharacteristic(NobiProfile.RX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE))
            tx.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(tx)
            if (hasDeviceModel)
                service.addCharacteristic(BluetoothGattCharacteristic(NobiProfile.DEVICE_MODEL_UUID,
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ))
            shadow.allowCharacteristicNotification(tx)
        } else {
            service = BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        }
        shadow.addDiscoverableService(service)
        this.gatt = gatt
        val appCallback = shadow.gattCallback
        app = appCallback
        // The app's callback is wrapped so that the device sees each write to RX. As on Android,
        // a write to RX is taken only once the one before it has been acknowledged, on the main
        // looper; one made earlier is lost.
        shadow.setGattCallback(object : BluetoothGattCallback() {
            var writePending = false
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
                appCallback.onConnectionStateChange(g, status, newState)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = appCallback.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = appCallback.onDescriptorWrite(g, d, status)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                if (c.uuid != NobiProfile.RX_CHAR_UUID) return appCallback.onCharacteristicWrite(g, c, status)
                if (writePending) return
                writePending = true
                val command = c.value.copyOf()
                worker.execute { onCommand(command) }
                Handler(Looper.getMainLooper()).post { writePending = false; appCallback.onCharacteristicWrite(g, c, status) }
            }
        })
        Handler(Looper.getMainLooper()).post { if (this.gatt === gatt) shadow.notifyConnection(address) }
    }

    /** Sends a reply in notifications of at most 20 bytes. */
    private fun reply(cmd: CmdCodeEnum, userCode: Byte, data: ByteArray) {
        val pkt = ByteArray(5 + data.size)
        pkt[0] = CmdCodeEnum.Prefix0.ToByte()
        pkt[1] = CmdCodeEnum.Prefix1.ToByte()
        pkt[2] = cmd.ToByte()
        pkt[3] = userCode
        System.arraycopy(data, 0, pkt, 4, data.size)
        pkt[pkt.size - 1] = (-pkt.sum()).toByte()
        val g = gatt ?: return
        for (start in pkt.indices step 20) {
            val chunk = pkt.copyOfRange(start, minOf(start + 20, pkt.size))
            tx.value = chunk
            app?.onCharacteristicChanged(g, tx, chunk)
        }
    }

    @Synchronized
    private fun onCommand(pkt: ByteArray) {
        if (pkt.size < 5 || pkt[0] != CmdCodeEnum.Prefix0.ToByte() || pkt[1] != CmdCodeEnum.Prefix1.ToByte() || pkt.sum().toByte() != 0.toByte())
            return
        val userCode = pkt[3]
        val p = ByteBuffer.wrap(pkt, 4, pkt.size - 5).order(ByteOrder.LITTLE_ENDIAN)
        catchUp()
        when (val cmd = CmdCodeEnum.FromByte(pkt[2])) {
            CmdCodeEnum.GetSensorId -> reply(cmd, userCode, sensorId)
            CmdCodeEnum.GetWavelength -> reply(cmd, userCode, le(4 + 2 * wavelengths.size) {
                putInt(wavelengths.size)
                wavelengths.forEach { putShort(it) }
            })
            CmdCodeEnum.GetDeviceModel -> {
                val text = model.toByteArray()
                reply(cmd, userCode, le(4) { putInt(text.size) } + text)
            }
            CmdCodeEnum.AcqSpectrum -> {
                lastAcquisition = acquire(p.short.toInt(), p.get().toInt() and 0xFF, p.get().toInt() == 1)
                reply(cmd, userCode, ByteArray(0))
            }
            CmdCodeEnum.GetSpectrum -> lastAcquisition?.let { reply(cmd, userCode, it.spectrumData()) }
            CmdCodeEnum.GetSysInfo -> reply(cmd, userCode, sysInfo())
            CmdCodeEnum.StartAutoMeasure -> {
                autoStart = p.long
                autoPeriod = p.int
                autoCount = p.int
                autoIntegralTime = p.short.toInt()
                autoFrameAvg = p.get().toInt() and 0xFF
                autoAE = p.get().toInt() == 1
                autoSetupTime = now()
                autoOn = autoCount > 0 && autoPeriod > 0
                records.clear()
                reply(cmd, userCode, ByteArray(0))
            }
            CmdCodeEnum.StopAutoMeasure -> {
                autoOn = false
                reply(cmd, userCode, ByteArray(0))
            }
            CmdCodeEnum.SetSysTime -> {
                clockOffset += p.long - now()
                reply(cmd, userCode, ByteArray(0))
            }
            CmdCodeEnum.GetRecord -> {
                val index = p.int
                if (index in records.indices) reply(cmd, userCode, records[index])
            }
            CmdCodeEnum.Standby -> reply(cmd, userCode, ByteArray(0))
            else -> {}
        }
    }

    private var lastAcquisition: Acquisition? = null

    private class Acquisition(val integralTime: Int, val saturated: Boolean, val spectrum: FloatArray, val xyz: FloatArray) {
        fun spectrumData() = le(560) {
            putShort(integralTime.toShort()).put(if (saturated) 1 else 0).put(0).putInt(spectrum.size)
            spectrum.forEach { putFloat(it) }
            xyz.forEach { putFloat(it) }
        }
    }

    /** Counts per millisecond that the light gives at a wavelength. */
    private fun light(nm: Int): Double {
        val planck = { l: Double -> 1 / (l.pow(5) * (exp(C2 / (l * colourTemperature)) - 1)) }
        val peak = planck((2.8977719e-3 / colourTemperature).coerceIn(400e-9, 1070e-9))
        return brightness * planck(nm * 1e-9) / peak * (reflectance?.invoke(nm) ?: 1.0)
    }

    /**
     * One acquisition: each frame counts the light over the integral time, with a little noise,
     * up to full scale, which marks it saturated; the frames are averaged. Auto-exposure picks the
     * integral time that brings the brightest point to 70 % of full scale.
     */
    private fun acquire(requestedTime: Int, frameAvg: Int, enableAE: Boolean): Acquisition {
        val lightPerMs = wavelengths.map { light(it.toInt()) }
        val integralTime = if (enableAE) (0.7 * FULL_SCALE / lightPerMs.max()).roundToInt().coerceIn(1, MAX_INTEGRAL_TIME)
            else requestedTime.coerceIn(1, MAX_INTEGRAL_TIME)
        val frames = frameAvg.coerceAtLeast(1)
        var saturated = false
        // The spectrum sent is irradiance (W/m²/nm): the averaged counts per millisecond, scaled.
        val spectrum = FloatArray(wavelengths.size) { i ->
            var sum = 0.0
            repeat(frames) {
                val counts = lightPerMs[i] * integralTime + noise.nextGaussian()
                if (counts >= FULL_SCALE) saturated = true
                sum += counts.coerceIn(0.0, FULL_SCALE)
            }
            (sum / frames / integralTime * WATTS_PER_COUNT_PER_MS).toFloat()
        }
        // X, Y, Z in lux: that irradiance weighted by the colour matching functions.
        val xyz = FloatArray(3)
        for (i in wavelengths.indices) {
            val cmfIndex = (wavelengths[i] - 360) / 5
            if (cmfIndex < 0 || cmfIndex >= CMF.DEGREE2_STANDARD_OBSERVER_X.size) continue
            for (c in 0..2) xyz[c] += (683 * spectrum[i] * CMF.degree2CMF[c][cmfIndex] * 5).toFloat()
        }
        return Acquisition(integralTime, saturated, spectrum, xyz)
    }

    /** Stores the records whose time has come since auto-measurement started. */
    private fun catchUp() {
        while (autoOn && records.size < autoCount && autoStart + records.size.toLong() * autoPeriod <= now()) {
            val a = acquire(autoIntegralTime, autoFrameAvg, autoAE)
            val time = autoStart + records.size.toLong() * autoPeriod
            records.add(le(576) {
                putInt(records.size).putLong(time).putFloat(25f).putShort(a.integralTime.toShort())
                put(if (a.saturated) 1 else 0).put(0).putInt(a.spectrum.size)
                a.spectrum.forEach { putFloat(it) }
                a.xyz.forEach { putFloat(it) }
            })
        }
        if (records.size >= autoCount) autoOn = false
    }

    private fun sysInfo() = le(65) {
        putLong(now()).putFloat(batteryVoltage).putLong(autoSetupTime).putLong(autoStart)
        putInt(autoPeriod).putInt(autoCount).putShort(autoIntegralTime.toShort())
        put(autoFrameAvg.toByte()).put(if (autoAE) 1 else 0)
        putInt(records.size).putInt(MAX_RECORDS)
        putLong(if (records.isEmpty()) 0 else autoStart).putLong(if (records.isEmpty()) 0 else autoStart + (records.size - 1L) * autoPeriod)
        put(if (autoOn) 1 else 0)
    }

    companion object {
        const val FULL_SCALE = 65535.0
        const val MAX_INTEGRAL_TIME = 500
        const val MAX_RECORDS = 1000
        /** Irradiance (W/m²/nm) that gives one count per millisecond. */
        const val WATTS_PER_COUNT_PER_MS = 1e-4
        private const val C2 = 1.438777e-2
        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")

        private fun le(size: Int, fill: ByteBuffer.() -> Unit): ByteArray {
            val bb = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
            bb.fill()
            return bb.array()
        }
    }
}
