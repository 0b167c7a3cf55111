package com.melmeza.im.data.codec;

/**
 * Head of a UDP packet: the packet number in bytes 0-1 and the packet type in bytes 2-3, which
 * the encoders write as commandId and length.
 */
public class PacketHeader2 {
    private int packetNum;
    private int packetType;

    public PacketHeader2(int packetNum, int packetType) {
        this.packetNum = packetNum;
        this.packetType = packetType;
    }

    public int getCommandId() {
        return packetNum;
    }

    public int getLength() {
        return packetType;
    }

    public int getPacketNum() {
        return packetNum;
    }

    public int getPacketType() {
        return packetType;
    }

    /**
     * The UDP head has no size field of its own; this is bytes 2-3, as getLength.
     */
    public int getPacketSize() {
        return packetType;
    }
}
