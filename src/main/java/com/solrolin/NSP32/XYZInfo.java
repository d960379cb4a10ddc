/*
 * Decodes an XYZ reply with a signed 16-bit integration time at offset 4, a saturation byte at 6,
 * and little-endian floats X, Y, Z at 8, 12 and 16. A packet therefore needs at least 20 bytes for
 * every getter to succeed.
 */
package com.solrolin.NSP32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class XYZInfo
{
    public XYZInfo(byte[] packetBytes)
    {
        m_packetBytes = packetBytes;
    }

    public int IntegrationTime()
    {
        ByteBuffer bb = ByteBuffer.wrap(m_packetBytes, 4, 2);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getShort();
    }

    public boolean IsSaturated()
    {
        // Byte 7 is never read, and only value 1 at offset 6 counts as saturated.
        return m_packetBytes[6] == 1;
    }

    public float X()
    {
        ByteBuffer bb = ByteBuffer.wrap(m_packetBytes, 8, 4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getFloat();
    }

    public float Y()
    {
        ByteBuffer bb = ByteBuffer.wrap(m_packetBytes, 12, 4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getFloat();
    }

    public float Z()
    {
        ByteBuffer bb = ByteBuffer.wrap(m_packetBytes, 16, 4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getFloat();
    }

    private final byte[] m_packetBytes;
}
