/*
 * Reads text from a debug packet, where a little-endian int at offset 4 gives the string's byte
 * count.
 */
package com.solrolin.NSP32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DebugPrintInfo
{
    public DebugPrintInfo(byte[] packetBytes)
    {
        m_packetBytes = packetBytes;
    }

    public String DebugString()
    {
        ByteBuffer bb = ByteBuffer.wrap(m_packetBytes, 4, 4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        int strLen = bb.getInt();
        // The text starts at offset 8 and is decoded with the platform default charset.
        return new String(m_packetBytes, 8, strLen);
    }

    private final byte[] m_packetBytes;
}
