package com.solrolin.NSP32;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Host side of the NSP32 protocol: encodes commands for a DataChannel and parses the reply bytes
 * handed to OnReturnBytesReceived into ReturnPackets for the listener.
 *
 * Framing, both ways: Prefix0 (0x03), Prefix1 (0xBB), command code, user code, the parameters or
 * reply data from byte 4 (little-endian), then one check byte chosen so that all the bytes of the
 * packet add up to 0 (mod 256).
 *
 * Commands and their parameters (bytes after the user code):
 *   GetSensorId, GetWavelength, GetDeviceModel, GetSysInfo, GetSpectrum, StopAutoMeasure,
 *   Standby:          none
 *   AcqSpectrum:      integral time (u16), frame average (u8), auto-exposure (u8, 1 = on)
 *   StartAutoMeasure: start time (s, i64), period (s, i32), count (i32), integral time (u16),
 *                     frame average (u8), auto-exposure (u8)
 *   SetSysTime:       seconds since the epoch (i64)
 *   GetRecord:        record index (i32)
 *
 * Replies carry the command's code and user code; their whole length, check byte included:
 *   AcqSpectrum, StartAutoMeasure, StopAutoMeasure, SetSysTime, Standby: 5 (acknowledgements)
 *   GetSensorId:    10 (five ID bytes at 4)
 *   GetWavelength:  9 + 2 * n (point count n as i32 at 4, u16 wavelengths from 8)
 *   GetDeviceModel: 9 + n (string length n as i32 at 4, the text from 8)
 *   GetSpectrum:    565 (layout of SpectrumInfo)
 *   GetSysInfo:     70 (layout of SysInfo)
 *   GetRecord:      581 (layout of RecordInfo)
 *
 * An acquisition is acknowledged once the device has the spectrum; this class then sends
 * GetSpectrum with the same user code itself and passes on only the GetSpectrum reply.
 */
public class NSP32
{
    public NSP32(DataChannel dataChannel, ReturnPacketReceivedListener listener)
    {
        m_dataChannel = dataChannel;
        m_listener = listener;
    }

    public void GetSensorId(byte userCode)
    {
        Send(CmdCodeEnum.GetSensorId, userCode, 0);
    }

    public void GetWavelength(byte userCode)
    {
        Send(CmdCodeEnum.GetWavelength, userCode, 0);
    }

    public void GetDeviceModel(byte userCode)
    {
        Send(CmdCodeEnum.GetDeviceModel, userCode, 0);
    }

    public void AcqSpectrum(byte userCode, int integralTime, int frameAvg, boolean enableAE)
    {
        ByteBuffer bb = Params(4);
        bb.putShort((short)integralTime).put((byte)frameAvg).put((byte)(enableAE ? 1 : 0));
        Send(CmdCodeEnum.AcqSpectrum, userCode, bb);
    }

    public void StartAutoMeasure(byte userCode, long startTime, int period, int count, int integralTime, int frameAvg, boolean enableAE)
    {
        ByteBuffer bb = Params(20);
        bb.putLong(startTime).putInt(period).putInt(count);
        bb.putShort((short)integralTime).put((byte)frameAvg).put((byte)(enableAE ? 1 : 0));
        Send(CmdCodeEnum.StartAutoMeasure, userCode, bb);
    }

    public void StopAutoMeasure(byte userCode)
    {
        Send(CmdCodeEnum.StopAutoMeasure, userCode, 0);
    }

    public void SetSysTime(byte userCode, long seconds)
    {
        Send(CmdCodeEnum.SetSysTime, userCode, Params(8).putLong(seconds));
    }

    public void GetSysInfo(byte userCode)
    {
        Send(CmdCodeEnum.GetSysInfo, userCode, 0);
    }

    public void GetRecord(byte userCode, int index)
    {
        Send(CmdCodeEnum.GetRecord, userCode, Params(4).putInt(index));
    }

    public void Standby(byte userCode)
    {
        Send(CmdCodeEnum.Standby, userCode, 0);
    }

    /**
     * Takes reply bytes as they arrive, in chunks of any size, and hands on each complete packet.
     */
    public synchronized void OnReturnBytesReceived(byte[] bytes)
    {
        m_received.write(bytes, 0, bytes.length);
        byte[] buf = m_received.toByteArray();
        int start = 0;
        while (true)
        {
            // Bytes before a packet start are noise and are dropped.
            while (start + 1 < buf.length && !(buf[start] == CmdCodeEnum.Prefix0.ToByte() && buf[start + 1] == CmdCodeEnum.Prefix1.ToByte()))
                start++;
            int length = PacketLength(buf, start);
            if (length == 0)
            {
                start += 2;
                continue;
            }
            if (length < 0 || start + length > buf.length)
                break;
            byte[] packet = new byte[length];
            System.arraycopy(buf, start, packet, 0, length);
            start += length;
            OnPacket(packet);
        }
        m_received.reset();
        m_received.write(buf, start, buf.length - start);
    }

    private void OnPacket(byte[] packet)
    {
        byte sum = 0;
        for (byte b : packet)
            sum += b;
        CmdCodeEnum cmdCode = CmdCodeEnum.FromByte(packet[2]);
        boolean isValid = sum == 0;
        if (isValid && cmdCode == CmdCodeEnum.AcqSpectrum)
        {
            Send(CmdCodeEnum.GetSpectrum, packet[3], 0);
            return;
        }
        m_listener.OnReturnPacketReceived(new ReturnPacket(cmdCode, packet[3], isValid, packet));
    }

    /**
     * The length of the packet starting at start: -1 while too few bytes have come to tell, 0 for
     * a command code that has no reply.
     */
    private static int PacketLength(byte[] buf, int start)
    {
        if (start + 3 > buf.length)
            return -1;
        switch (CmdCodeEnum.FromByte(buf[start + 2]))
        {
            case AcqSpectrum: case StartAutoMeasure: case StopAutoMeasure: case SetSysTime: case Standby:
                return 5;
            case GetSensorId:
                return 10;
            case GetSpectrum:
                return 565;
            case GetSysInfo:
                return 70;
            case GetRecord:
                return 581;
            case GetWavelength: case GetDeviceModel:
                if (start + 8 > buf.length)
                    return -1;
                int n = ByteBuffer.wrap(buf, start + 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (n < 0 || n > 4096)
                    return 0;
                return 9 + (buf[start + 2] == CmdCodeEnum.GetWavelength.ToByte() ? 2 * n : n);
            default:
                return 0;
        }
    }

    private static ByteBuffer Params(int size)
    {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private void Send(CmdCodeEnum cmdCode, byte userCode, int paramSize)
    {
        Send(cmdCode, userCode, Params(paramSize));
    }

    private void Send(CmdCodeEnum cmdCode, byte userCode, ByteBuffer params)
    {
        byte[] pkt = new byte[5 + params.capacity()];
        pkt[0] = CmdCodeEnum.Prefix0.ToByte();
        pkt[1] = CmdCodeEnum.Prefix1.ToByte();
        pkt[2] = cmdCode.ToByte();
        pkt[3] = userCode;
        System.arraycopy(params.array(), 0, pkt, 4, params.capacity());
        byte sum = 0;
        for (int i = 0; i < pkt.length - 1; i++)
            sum += pkt[i];
        pkt[pkt.length - 1] = (byte)-sum;
        m_dataChannel.SendData(pkt);
    }

    private final DataChannel m_dataChannel;
    private final ReturnPacketReceivedListener m_listener;
    private final ByteArrayOutputStream m_received = new ByteArrayOutputStream();
}
