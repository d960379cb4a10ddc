/*
 * Maps one-byte command codes to named constants and back, so a received code byte can become a
 * command and a command can become the byte to send.
 */
package com.solrolin.NSP32;

public enum CmdCodeEnum
{
    Unknown(0x00),

    Prefix0(0x03),
    Prefix1(0xBB),

    Hello(0x01),
    Standby(0x04),
    GetDeviceModel(0x05),
    GetSensorId(0x06),
    GetWavelength(0x24),

    AcqSpectrum(0x26),
    GetSpectrum(0x28),

    AcqXYZ(0x2A),
    GetXYZ(0x2C),

    AcqPpg(0x31),
    GetPpg(0x32),
    StopPpg(0x33),
    GetPpgParam(0x34),

    StartAutoMeasure(0x81),
    StopAutoMeasure(0x82),
    SetSysTime(0x85),
    GetSysInfo(0x86),

    GetLastRecord(0x88),
    GetRecord(0x8A),
    ClearAllRecords(0x8C),

    Disconnect(0x9F),
    DebugPrint(0x9E);

    private final int mValue;

    CmdCodeEnum(int value)
    {
        mValue = value;
    }

    public int ToInt()
    {
        return mValue;
    }

    public byte ToByte()
    {
        return (byte)mValue;
    }

    /**
     * This is a linear search over every constant, and the codes are all distinct, so the match is
     * unique. Any value with no match, such as 0x99 or a negative int, yields Unknown rather than
     * null.
     */
    public static CmdCodeEnum FromInt(int value)
    {
        for (CmdCodeEnum cce : values())
            if (cce.mValue == value)
                return cce;
        return Unknown;
    }

    /**
     * The byte is masked to 0..255 first, so byte 0xBB (signed -69) still finds Prefix1.
     */
    public static CmdCodeEnum FromByte(byte value)
    {
        return FromInt(0xFF & value);
    }
}
