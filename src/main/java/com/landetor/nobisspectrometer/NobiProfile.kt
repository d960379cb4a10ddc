/*
 * Holds the shared constants for a Bluetooth LE spectrometer link: GATT service and characteristic
 * UUIDs, action strings, integer request and state codes, and stored-record types. It also holds
 * stateless helpers. They encode numeric arrays as big-endian bytes, join byte sections into one
 * packet, and estimate a colour temperature from chromaticity coordinates. Nothing keeps state, so
 * the helpers can be called in any order from any caller.
 */
package com.landetor.nobisspectrometer

import java.nio.ByteBuffer
import java.util.UUID

class NobiProfile {
    companion object {
        val SPECTRUM_TRANSFER_SERVICE_UUID: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca3e")
        val RX_CHAR_UUID: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca3e")
        @Suppress("unused")
        val TX_CHAR_UUID: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca3e")
        val DEVICE_MODEL_UUID: UUID = UUID.fromString("6e400005-b5a3-f393-e0a9-e50e24dcca3e")

        /**
         * These action strings serve as identifiers, so only their exact text matters, and
         * changing a value changes what any comparison against it matches.
         */
        const val GET_SPECTRUM = "nobi.action.GET_SPECTRUM"
        const val WHITE_CORRECTION = "nobi.action.WHITE_CORRECTION"
        const val BLACK_CORRECTION = "nobi.action.BLACK_CORRECTION"
        const val GET_STANDBY = "nobi.action.GET_STANDBY"
        const val GET_WAVELENGTH = "nobi.action.GET_WAVELENGTH"
        const val GET_SENSORID = "nobi.action.GET_SENSORID"
        const val GET_LAST_RECORD = "nobi.action.GET_LAST_RECORD"
        const val GET_DONWLOAD_RECORD = "nobi.action_GET_DOWNLOAD_RECORD"
        const val DOWNLOAD_RECORD_FINISH = "nobi.action.DOWNLOAD_RECORD_FINISH"
        const val GET_SYSTEM_INFO = "nobi.action.GET_SYSTEM_INFO"
        const val GET_DEVICE_TYPE = "nobi.action.GET_DEVICE_TYPE"
        const val WRITE_CMD_ALREADY = "nobi.action.WRITE_COMMAND_ALREADY"
        const val BLE_START = "nobi.action.BLE_START"
        const val BLE_HAVE_DEVICE = "nobi.action.BLE_HAVE_DEVICE"
        const val BLE_STOP = "nobi.action.BLE_STOP"

        const val GATT_CONNECTED = "guava.action.CONNECTED"
        const val GATT_CONNECTING = "guava.action.CONNECTING"
        const val GATT_DISCONNECTED = "guava.action.DISCONNECTED"
        const val SERVICE_FOUND = "guava.action.SERVICE_FOUND"
        const val DEVICE_NOT_SUPPORT = "nobi.action.DEVICE_NOT_SUPPORT"

        const val DEVICE_DOSIMETER = "DOSIMETER v1.0.0"

        /**
         * The values 0 and 1 appear in both the app-state and the stored-type groups, so a bare
         * number doesn't show which group it belongs to.
         */
        const val ENABLE_BLE = 9
        const val APP_STATE_RESET = 0
        const val APP_STATE_ENABLE = 1
        const val STORED_TYPE_SPECTRUM = 0
        const val STORED_TYPE_REFLECTION = 1
        const val NAV_TO_RECORDACTIVITY = 3
        const val NAV_TO_PERIODICAL_MEASUREMENT = 7
        const val SCAN_REQUEST = 8
        const val NAV_TO_REFLECTION = 10
        const val DEVICE_PERIODICAL = 1024
        const val FRAGMENT_MOVE_LEFT = "left"
        const val FRAGMENT_MOVE_RIGHT = "right"

        /**
         * Each float becomes 4 bytes in ByteBuffer's default big-endian order, so n floats give 4n
         * bytes and an empty array gives an empty result.
         */
        fun floatArrayToByteArray(floatArray: FloatArray): ByteArray {
            val bytes = ByteArray(floatArray.size * 4)
            ByteBuffer.wrap(bytes).asFloatBuffer().put(floatArray)
            return bytes
        }

        /**
         * Each short becomes 2 big-endian bytes, so 3 shorts give 6 bytes.
         */
        fun shortArrayToByteArray(shortArray: ShortArray): ByteArray {
            val bytes = ByteArray(shortArray.size * 2)
            ByteBuffer.wrap(bytes).asShortBuffer().put(shortArray)
            return bytes
        }

        /**
         * Always returns exactly 4 bytes, most significant first; for example, 1 gives 00 00 00
         * 01.
         */
        fun intToByteArray(int_element: Int): ByteArray {
            val bytes = ByteArray(4)
            ByteBuffer.wrap(bytes).asIntBuffer().put(int_element)
            return bytes
        }

        fun buildPacket(
            username: ByteArray,
            password: ByteArray,
            isSaturatedAndWavelength: ByteArray,
            integralTime: ByteArray,
            xyz: ByteArray,
            spectrum: ByteArray
        ): ByteArray {
            //packet layout: isSaturatedAndWavelength, integral time, XYZ, spectrum, username, password.
            val mPacketSize = isSaturatedAndWavelength.size + integralTime.size + xyz.size + spectrum.size + username.size + password.size
            // Each section starts where the previous one ended, so with sizes 1, 4, 12 and 8 the
            // spectrum starts at offset 17, username at 25 and password after username; empty
            // arrays simply add nothing.
            val fullPacket = ByteArray(mPacketSize)
            System.arraycopy(isSaturatedAndWavelength, 0, fullPacket, 0, isSaturatedAndWavelength.size)
            System.arraycopy(integralTime, 0, fullPacket, isSaturatedAndWavelength.size, integralTime.size)
            System.arraycopy(xyz, 0, fullPacket, isSaturatedAndWavelength.size + integralTime.size, xyz.size)
            System.arraycopy(spectrum, 0, fullPacket, isSaturatedAndWavelength.size + integralTime.size + xyz.size, spectrum.size)
            System.arraycopy(username, 0, fullPacket, isSaturatedAndWavelength.size + integralTime.size+ xyz.size + spectrum.size, username.size)
            System.arraycopy(password, 0, fullPacket, isSaturatedAndWavelength.size + integralTime.size+ xyz.size + spectrum.size + username.size, password.size)

            return fullPacket
        }

        /**
         * The Float inputs are widened to Double by the Double constants. For x=0.3127, y=0.3290:
         * n≈-0.1348, so the result is about 5514.31+924.7+65.4+1.1 ≈ 6505. When y equals 0.1858, n
         * becomes infinite or NaN rather than throwing.
         */
        fun xyToCCT(x: Float, y:Float): Double {
            val n = (x-0.332) / (y-0.1858)
            return -437 * n * n * n + 3601 * n * n - 6861 * n + 5514.31
        }
    }

}
