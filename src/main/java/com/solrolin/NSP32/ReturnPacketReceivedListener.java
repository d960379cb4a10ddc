/*
 * Callback for code that wants each ReturnPacket as it is received.
 */
package com.solrolin.NSP32;

public interface ReturnPacketReceivedListener
{
    public void OnReturnPacketReceived(ReturnPacket rp);
}
