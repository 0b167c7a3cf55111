package com.melmeza.im.data.codec;

/**
 * Head of a TCP frame: the data type in bytes 0-1 and the length of what follows in bytes 2-3.
 */
public class PacketHeader {
    private int commandId;
    private int length;

    public PacketHeader(int commandId, int length) {
        this.commandId = commandId;
        this.length = length;
    }

    public int getCommandId() {
        return commandId;
    }

    public int getLength() {
        return length;
    }

    public int getDataType() {
        return commandId;
    }

    public int getDataSize() {
        return length;
    }
}
