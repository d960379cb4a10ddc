/*
 * Reads the model text from a reply, where a little-endian int at offset 4 gives the string's byte
 * count.
 */
package com.solrolin.NSP32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DeviceModelInfo
{
    public DeviceModelInfo(byte[] packetBytes)
    {
        m_packetBytes = packetBytes;
    }

    public String DeviceModelString()
    {
        ByteBuffer bb = ByteBuffer.wrap(m_packetBytes, 4, 4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        int strLen = bb.getInt();
        // The text starts at offset 8 and is decoded with the platform default charset.
        return new String(m_packetBytes, 8, strLen);
    }

    private final byte[] m_packetBytes;
}
