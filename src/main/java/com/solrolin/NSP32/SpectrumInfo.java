/*
 * Decodes a spectrum reply with a little-endian integration time at offset 4, a saturation flag at
 * 6, a point count at 8, floats from 12, and X, Y, Z at fixed offsets 552 to 563. It is the record
 * layout shifted 16 bytes earlier, so RecordInfo's offsets minus 16 give these.
 */
package com.solrolin.NSP32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class SpectrumInfo
{
    public SpectrumInfo(byte[] packetBytes)
    {
        m_packetBytes = packetBytes;

        // The count is read once here, so packets under 12 bytes fail at construction.
        ByteBuffer bb = ByteBuffer.wrap(m_packetBytes, 8, 4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        m_numOfPoints = bb.getInt();
    }

    public int NumOfPoints()
    {
        return m_numOfPoints;
    }

    public int IntegrationTime()
    {
        ByteBuffer bb = ByteBuffer.wrap(m_packetBytes, 4, 2);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getShort();
    }

    public boolean IsSaturated()
    {
        // Only value 1 means saturated.
        return m_packetBytes[6] == 1;
    }

    public float[] Spectrum()
    {
        // With 135 points this reads 540 bytes, 12 through 551, ending exactly where X begins.
        ByteBuffer bb = ByteBuffer.wrap(m_packetBytes, 12, m_numOfPoints * 4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        FloatBuffer fb = bb.asFloatBuffer();
        float[] spectrum = new float[fb.remaining()];
        fb.get(spectrum);
        return spectrum;
    }

    public float X()
    {
        // The offset is fixed and does not depend on NumOfPoints.
        ByteBuffer bb = ByteBuffer.wrap(m_packetBytes, 552, 4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getFloat();
    }

    public float Y()
    {
        ByteBuffer bb = ByteBuffer.wrap(m_packetBytes, 556, 4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getFloat();
    }

    public float Z()
    {
        ByteBuffer bb = ByteBuffer.wrap(m_packetBytes, 560, 4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getFloat();
    }

    private final byte[] m_packetBytes;
    private final int m_numOfPoints;
}
