/*
 * Immutable session head that request classes pass to PacketCodec to be written after the frame
 * header. Its fixed 8 bytes are why AddFriendTcpRequest adds 8 to its frame length.
 */
package com.melmeza.im.data.login;

/**
 * Session head of a TCP request: version(2) type(1) property(1) count(4), where count carries the
 * tcp validate id.
 */
public class TcpDataHead {
    private int version;
    private short type;
    private short property;
    private int count;

    public TcpDataHead(int version, short type, short property, int count) {
        this.version = version;
        this.type = type;
        this.property = property;
        this.count = count;
    }

    public int getVersion() {
        return version;
    }

    public short getType() {
        return type;
    }

    public short getProperty() {
        return property;
    }

    public int getCount() {
        return count;
    }
}
