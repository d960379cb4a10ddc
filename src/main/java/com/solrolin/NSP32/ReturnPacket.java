/*
 * Holds one decoded reply: its command code, a user code byte, a validity flag and the raw bytes.
 * Each Extract method checks the command code and, on a match, wraps the same byte array in the
 * matching decoder. On any other code it returns null, so callers must choose the method that fits
 * CmdCode() or null-check the result.
 */
package com.solrolin.NSP32;

public class ReturnPacket
{
    /**
     * The caller must supply bytes long enough for whichever decoder will be used, because neither
     * this class nor the decoders check lengths before reading.
     */
    protected ReturnPacket(CmdCodeEnum cmdCode, byte userCode, boolean isPacketValid, byte[] packetBytes)
    {
        m_cmdCode = cmdCode;
        m_userCode = userCode;
        m_isPacketValid = isPacketValid;

        m_packetBytes = packetBytes;
    }

    public CmdCodeEnum CmdCode()
    {
        return m_cmdCode;
    }

    public byte UserCode()
    {
        return m_userCode;
    }

    /**
     * This flag is only reported; the Extract methods decode whatever its value.
     */
    public boolean IsPacketValid()
    {
        return m_isPacketValid;
    }

    /**
     * Returns the internal array itself, so writes to it show up in every decoder built from this
     * packet.
     */
    public byte[] PacketBytes()
    {
        return m_packetBytes;
    }


    public DeviceModelInfo ExtractDeviceModelInfo()
    {
        if (m_cmdCode == CmdCodeEnum.GetDeviceModel)
            return new DeviceModelInfo(m_packetBytes);
        else
            return null;
    }

    public String ExtractSensorIdStr()
    {
        if (m_cmdCode == CmdCodeEnum.GetSensorId)
        {
            // Formats bytes 4 to 8 as uppercase hex pairs joined by dashes. For a Byte argument,
            // %02X adds 256 to negatives, so bytes 0x0A and 0xFF give "0A" and "FF".
            return String.format("%02X-%02X-%02X-%02X-%02X", m_packetBytes[4], m_packetBytes[5], m_packetBytes[6], m_packetBytes[7], m_packetBytes[8]);
        }
        else
            return null;
    }

    public WavelengthInfo ExtractWavelengthInfo()
    {
        if (m_cmdCode == CmdCodeEnum.GetWavelength)
            return new WavelengthInfo(m_packetBytes);
        else
            return null;
    }

    public SpectrumInfo ExtractSpectrumInfo()
    {
        if (m_cmdCode == CmdCodeEnum.GetSpectrum)
            return new SpectrumInfo(m_packetBytes);
        else
            return null;
    }

    public XYZInfo ExtractXYZInfo()
    {
        if (m_cmdCode == CmdCodeEnum.GetXYZ)
            return new XYZInfo(m_packetBytes);
        else
            return null;
    }

    public PpgInfo ExtractPpgInfo()
    {
        if (m_cmdCode == CmdCodeEnum.GetPpg)
            return new PpgInfo(m_packetBytes);
        else
            return null;
    }

    public PpgParamInfo ExtractPpgParamInfo()
    {
        if (m_cmdCode == CmdCodeEnum.GetPpgParam)
            return new PpgParamInfo(m_packetBytes);
        else
            return null;
    }

    public SysInfo ExtractSysInfo()
    {
        if (m_cmdCode == CmdCodeEnum.GetSysInfo)
            return new SysInfo(m_packetBytes);
        else
            return null;
    }

    public RecordInfo ExtractRecordInfo()
    {
        // Both GetRecord and GetLastRecord replies share the record layout.
        if (m_cmdCode == CmdCodeEnum.GetRecord || m_cmdCode == CmdCodeEnum.GetLastRecord)
            return new RecordInfo(m_packetBytes);
        else
            return null;
    }

    public DebugPrintInfo ExtractDebugPrintInfo()
    {
        if (m_cmdCode == CmdCodeEnum.DebugPrint)
            return new DebugPrintInfo(m_packetBytes);
        else
            return null;
    }


    private final CmdCodeEnum m_cmdCode;
    private final byte m_userCode;
    private final boolean m_isPacketValid;
    private final byte[] m_packetBytes;
}
