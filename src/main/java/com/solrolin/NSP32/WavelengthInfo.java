/*
 * Decodes a wavelength reply: a little-endian point count at offset 4, then that many 16-bit
 * values from offset 8.
 */
package com.solrolin.NSP32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class WavelengthInfo
{
    public WavelengthInfo(byte[] packetBytes)
    {
        m_packetBytes = packetBytes;

        ByteBuffer bb = ByteBuffer.wrap(m_packetBytes, 4, 4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        m_numOfPoints = bb.getInt();
    }

    public int NumOfPoints()
    {
        return m_numOfPoints;
    }

    public short[] Wavelength()
    {
        // Each point takes two bytes, so 135 points read bytes 8 to 277. The shorts are signed, so
        // raw values above 32767 come back negative.
        ByteBuffer bb = ByteBuffer.wrap(m_packetBytes, 8, m_numOfPoints * 2);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        ShortBuffer sb = bb.asShortBuffer();
        short[] wavelengthArr = new short[sb.remaining()];
        sb.get(wavelengthArr);
        return wavelengthArr;
    }

    private final byte[] m_packetBytes;
    private final int m_numOfPoints;
}
