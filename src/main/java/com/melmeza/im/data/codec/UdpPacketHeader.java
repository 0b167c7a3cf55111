/*
 * Immutable packet number and type, built by requests such as AgreeAddFriendRequest and returned
 * by PacketCodec.decodeInfo when a response is parsed.
 */
package com.melmeza.im.data.codec;

/**
 * Head of a UDP packet: the packet number in bytes 0-1 and the packet type in bytes 2-3.
 */
public class UdpPacketHeader {
    private int packetNum;
    private int packetType;

    public UdpPacketHeader(int packetNum, int packetType) {
        this.packetNum = packetNum;
        this.packetType = packetType;
    }

    public int getPacketNum() {
        return packetNum;
    }

    public int getPacketType() {
        return packetType;
    }
}
