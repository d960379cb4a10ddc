package com.solrolin.NSP32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class PpgInfo
{
    public PpgInfo(byte[] packetBytes)
    {
        m_packetBytes = packetBytes;
    }

    public boolean IsError()
    {
        // The flag follows the 960 bytes of PPG floats that start at offset 4; any nonzero byte
        // counts as an error, not only 1.
        return m_packetBytes[4 + NumOfPpgSetsPerPkt * NumOfPpgPoints * 4] != 0;
    }

    public float[] Ppg()
    {
        // Reads 30 sets of 8 floats, 30 * 8 * 4 = 960 bytes from offset 4, so the packet must hold
        // at least 964 bytes, with the error flag at 964 after them.
        ByteBuffer bb = ByteBuffer.wrap(m_packetBytes, 4, NumOfPpgSetsPerPkt * NumOfPpgPoints * 4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        FloatBuffer fb = bb.asFloatBuffer();
        float[] ppgData = new float[fb.remaining()];
        fb.get(ppgData);
        return ppgData;
    }

    public static final int NumOfPpgSetsPerPkt = 30;
    public static final int NumOfPpgPoints = 8;

    private final byte[] m_packetBytes;
}
