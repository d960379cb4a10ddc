/*
 * Decodes one stored record as fixed-offset little-endian fields: index, time, temperature,
 * integration time, saturation flag, point count, a float spectrum, then X, Y and Z. Each getter
 * wraps the shared array afresh, so calls can come in any order and none of them changes the
 * packet.
 */
package com.solrolin.NSP32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class RecordInfo
{
    public RecordInfo(byte[] packetBytes)
    {
        m_packetBytes = packetBytes;

        // The point count is read once here because Spectrum needs it for the slice length, so a
        // packet shorter than 28 bytes throws at construction.
        ByteBuffer bb = ByteBuffer.wrap(m_packetBytes, 24, 4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        m_numOfPoints = bb.getInt();
    }

    public int Index()
    {
        ByteBuffer bb = ByteBuffer.wrap(m_packetBytes, 4, 4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getInt();
    }

    public long Time()
    {
        ByteBuffer bb = ByteBuffer.wrap(m_packetBytes, 8, 8);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getLong();
    }

    public float Temperature()
    {
        ByteBuffer bb = ByteBuffer.wrap(m_packetBytes, 16, 4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getFloat();
    }

    public int IntegrationTime()
    {
        ByteBuffer bb = ByteBuffer.wrap(m_packetBytes, 20, 2);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getShort();
    }

    public boolean IsSaturated()
    {
        // Only byte value 1 counts as saturated, so any other nonzero value reads false.
        return m_packetBytes[22] == 1;
    }

    public int NumOfPoints()
    {
        return m_numOfPoints;
    }

    public float[] Spectrum()
    {
        // The slice length is points * 4, so 135 points read bytes 28 through 567, ending where X
        // begins.
        ByteBuffer bb = ByteBuffer.wrap(m_packetBytes, 28, m_numOfPoints * 4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        FloatBuffer fb = bb.asFloatBuffer();
        float[] spectrum = new float[fb.remaining()];
        fb.get(spectrum);
        return spectrum;
    }

    public float X()
    {
        // X, Y and Z use fixed offsets whatever NumOfPoints says, so X sits 540 bytes (135 floats)
        // after the spectrum start.
        ByteBuffer bb = ByteBuffer.wrap(m_packetBytes, 568, 4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getFloat();
    }

    public float Y()
    {
        ByteBuffer bb = ByteBuffer.wrap(m_packetBytes, 572, 4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getFloat();
    }

    public float Z()
    {
        ByteBuffer bb = ByteBuffer.wrap(m_packetBytes, 576, 4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getFloat();
    }

    private final byte[] m_packetBytes;
    private final int m_numOfPoints;
}
