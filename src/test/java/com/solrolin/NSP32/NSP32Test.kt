/*
 * Checks NSP32's byte framing in both directions without a device. A DataChannel records each
 * command sent, and a listener collects each ReturnPacket. reply() builds device replies as 0x03
 * 0xBB, command code, user code, data and a check byte. The tests feed these to
 * OnReturnBytesReceived whole, in 20-byte chunks, or with noise and corruption around them.
 */
package com.solrolin.NSP32

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The protocol class with a recording DataChannel, fed replies framed as its header describes.
 */
class NSP32Test {
    private val sent = ArrayList<ByteArray>()
    private val received = ArrayList<ReturnPacket>()
    private val nsp32 = NSP32(object : DataChannel {
        override fun SendData(outBytes: ByteArray) { sent.add(outBytes) }
    }, object : ReturnPacketReceivedListener {
        override fun OnReturnPacketReceived(rp: ReturnPacket) { received.add(rp) }
    })

    private fun reply(cmd: CmdCodeEnum, userCode: Int, data: ByteArray): ByteArray {
        val pkt = byteArrayOf(0x03, 0xBB.toByte(), cmd.ToByte(), userCode.toByte()) + data + 0
        // The check byte is the negated sum of all the other bytes (the last is still 0 here), so
        // the whole packet sums to 0 modulo 256.
        pkt[pkt.size - 1] = (-pkt.sum()).toByte()
        return pkt
    }

    private fun spectrumReply(userCode: Int): ByteArray {
        val data = ByteBuffer.allocate(560).order(ByteOrder.LITTLE_ENDIAN)
        // The 560 data bytes are integration time 120 (short), saturation flag 1, a zero byte and
        // point count 135. Then come 135 floats equal to their index, and X, Y, Z = 1, 2, 3.
        data.putShort(120).put(1).put(0).putInt(135)
        for (i in 0 until 135) data.putFloat(i.toFloat())
        data.putFloat(1F).putFloat(2F).putFloat(3F)
        return reply(CmdCodeEnum.GetSpectrum, userCode, data.array())
    }

    @Test
    fun commandBytesFollowTheFraming() {
        nsp32.AcqSpectrum(5, 300, 10, true)
        nsp32.GetRecord(6, 258)
        // 300 is 0x012C, sent low byte first. The bytes before the check sum to 289, and 289 mod
        // 256 = 33, so the check byte is 256 − 33 = 0xDF.
        assertArrayEquals(byteArrayOf(0x03, 0xBB.toByte(), 0x26, 5, 0x2C, 0x01, 10, 1, 0xDF.toByte()), sent[0])
        // The record index 258 goes out as four little-endian bytes, 02 01 00 00. The sum 337
        // leaves 81, so the check byte is 0xAF.
        assertArrayEquals(byteArrayOf(0x03, 0xBB.toByte(), 0x8A.toByte(), 6, 2, 1, 0, 0, 0xAF.toByte()), sent[1])
    }

    @Test
    fun acquisitionEndsInOneGetSpectrumSplitOverChunks() {
        // An empty AcqSpectrum reply is expected to make the class send GetSpectrum itself, with
        // the same user code 9, and to pass nothing to the listener.
        nsp32.OnReturnBytesReceived(reply(CmdCodeEnum.AcqSpectrum, 9, ByteArray(0)))
        assertEquals(CmdCodeEnum.GetSpectrum.ToByte(), sent.single()[2])
        assertEquals(9.toByte(), sent.single()[3])
        assertTrue(received.isEmpty())

        val bytes = spectrumReply(9)
        // The 565 packet bytes arrive as 28 chunks of 20 and one of 5, and exactly one packet must
        // come out.
        for (chunk in bytes.toList().chunked(20)) nsp32.OnReturnBytesReceived(chunk.toByteArray())
        val rp = received.single()
        assertTrue(rp.IsPacketValid())
        assertEquals(9.toByte(), rp.UserCode())
        val info = rp.ExtractSpectrumInfo()
        assertEquals(120, info.IntegrationTime())
        assertTrue(info.IsSaturated())
        assertEquals(134F, info.Spectrum()[134])
        assertEquals(3F, info.Z())
    }

    @Test
    fun variableRepliesAndNoiseAndCorruption() {
        val model = "DOSIMETER v1.0.0".toByteArray()
        val len = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(model.size).array()
        val corrupted = reply(CmdCodeEnum.GetSensorId, 2, byteArrayOf(1, 2, 3, 4, 5))
        // This changes a data byte after the check byte was set, so the sum is no longer 0; the
        // packet is still expected to be delivered, marked invalid.
        corrupted[5] = 9
        // 0x55, and a 0x03 not followed by 0xBB, come before the first header; both real packets
        // must still be found in this one call.
        nsp32.OnReturnBytesReceived(byteArrayOf(0x55, 0x03) + reply(CmdCodeEnum.GetDeviceModel, 1, len + model) + corrupted)
        assertEquals(2, received.size)
        assertEquals("DOSIMETER v1.0.0", received[0].ExtractDeviceModelInfo().DeviceModelString())
        assertTrue(received[0].IsPacketValid())
        assertFalse(received[1].IsPacketValid())
    }

    @Test
    fun ppgErrorFlagFollowsTheFloats() {
        // Valid data whose second set starts with a float just above 1, its low byte (offset 36) 1.
        val data = ByteBuffer.allocate(961).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until 240) data.putFloat(if (i == 8) Float.fromBits(0x3F800001) else 0F)
        val packet = reply(CmdCodeEnum.GetPpg, 1, data.array())
        val info = PpgInfo(packet)
        assertFalse(info.IsError())
        // Offset 964 is the flag, the last data byte (4 header bytes + 960 float bytes). Setting
        // it after construction checks that IsError reads the array when called.
        packet[964] = 1
        assertTrue(info.IsError())
    }
}
