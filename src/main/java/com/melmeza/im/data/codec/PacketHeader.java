/*
 * Immutable frame type and body length that the request classes hand to PacketCodec.
 */
package com.melmeza.im.data.codec;

/**
 * Head of a TCP frame: the data type in bytes 0-1 and the length of what follows in bytes 2-3.
 */
public class PacketHeader {
    private int dataType;
    /**
     * Excludes the 4 header bytes; FriendListRequest sends 0 for a frame that is only this header.
     */
    private int dataSize;

    public PacketHeader(int dataType, int dataSize) {
        this.dataType = dataType;
        this.dataSize = dataSize;
    }

    public int getDataType() {
        return dataType;
    }

    public int getDataSize() {
        return dataSize;
    }
}
