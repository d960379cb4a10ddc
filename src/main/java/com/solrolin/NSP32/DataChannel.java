/*
 * Single-method sink that implementers supply to carry outgoing byte arrays.
 */
package com.solrolin.NSP32;

public interface DataChannel
{
    public void SendData(byte[] outBytes);
}
