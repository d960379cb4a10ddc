/*
 * Decodes a system-status reply as fixed little-endian fields: clock at offset 4, battery voltage
 * at 12, auto-measure settings from 16 to 43, flash record counts and times from 44 to 67, and the
 * auto-measure flag at 68. Each getter wraps the stored array anew, so the packet must hold at
 * least 69 bytes for every getter to succeed.
 */
package com.solrolin.NSP32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SysInfo
{
    public SysInfo(byte[] packetBytes)
    {
        m_packetBytes = packetBytes;
    }

    /**
     * Time fields here and at offsets 16, 24, 52 and 60 are returned as raw 64-bit values with no
     * unit conversion.
     */
    public long SysTime()
    {
        ByteBuffer bb = ByteBuffer.wrap(m_packetBytes, 4, 8);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getLong();
    }

    public float BatteryVoltage()
    {
        ByteBuffer bb = ByteBuffer.wrap(m_packetBytes, 12, 4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getFloat();
    }

    public long AutoMeasureSetupTime()
    {
        ByteBuffer bb = ByteBuffer.wrap(m_packetBytes, 16, 8);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getLong();
    }

    public long AutoMeasureActivateTime()
    {
        ByteBuffer bb = ByteBuffer.wrap(m_packetBytes, 24, 8);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getLong();
    }

    public int AutoMeasureInterval()
    {
        ByteBuffer bb = ByteBuffer.wrap(m_packetBytes, 32, 4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getInt();
    }

    public int AutoMeasureNumOfRecords()
    {
        ByteBuffer bb = ByteBuffer.wrap(m_packetBytes, 36, 4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getInt();
    }

    public int AutoMeasureIntegrationTime()
    {
        ByteBuffer bb = ByteBuffer.wrap(m_packetBytes, 40, 2);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        // The short is sign-extended, so raw 0xFFFF reads as -1.
        return bb.getShort();
    }

    public int AutoMeasureFrameAvgNum()
    {
        // Unlike the 16-bit field, this byte is masked to 0..255, so byte 0xFF gives 255.
        return 0xFF & m_packetBytes[42];
    }

    public boolean AutoMeasureEnableAE()
    {
        // Only byte value 1 counts as enabled, and the same rule holds for IsAutoMeasureOn at
        // offset 68.
        return m_packetBytes[43] == 1;
    }

    public int FlashMemNumOfSavedRecords()
    {
        ByteBuffer bb = ByteBuffer.wrap(m_packetBytes, 44, 4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getInt();
    }

    public int FlashMemNumOfAllowedRecords()
    {
        ByteBuffer bb = ByteBuffer.wrap(m_packetBytes, 48, 4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getInt();
    }

    public long FlashMemFirstRecordTime()
    {
        ByteBuffer bb = ByteBuffer.wrap(m_packetBytes, 52, 8);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getLong();
    }

    public long FlashMemLastRecordTime()
    {
        ByteBuffer bb = ByteBuffer.wrap(m_packetBytes, 60, 8);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getLong();
    }

    public boolean IsAutoMeasureOn()
    {
        return m_packetBytes[68] == 1;
    }

    private final byte[] m_packetBytes;
}
