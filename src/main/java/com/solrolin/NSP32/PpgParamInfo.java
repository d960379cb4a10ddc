/*
 * Reads two little-endian parameters from a PPG parameter reply: a 16-bit integration time at
 * offset 4 and a 32-bit interval at offset 6.
 */
package com.solrolin.NSP32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PpgParamInfo
{
    public PpgParamInfo(byte[] packetBytes)
    {
        m_packetBytes = packetBytes;
    }

    public int IntegrationTime()
    {
        ByteBuffer bb = ByteBuffer.wrap(m_packetBytes, 4, 2);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        // The short is sign-extended to int, so raw 0x8000 reads as -32768.
        return bb.getShort();
    }

    public int MeasureInterval()
    {
        ByteBuffer bb = ByteBuffer.wrap(m_packetBytes, 6, 4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getInt();
    }

    private final byte[] m_packetBytes;
}
