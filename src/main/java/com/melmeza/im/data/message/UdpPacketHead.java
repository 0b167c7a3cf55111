/*
 * Holder for the session values a request writes after its packet number and type. Peer fills it
 * from the login reply, and the request classes take it through setSession; it is never changed
 * after construction.
 */
package com.melmeza.im.data.message;

/**
 * Session head of a UDP request, written after the packet number and type: version(2) type(2)
 * sessionId(4).
 */
public class UdpPacketHead {
    private int version;
    private int type;
    private int sessionId;

    public UdpPacketHead(int version, int type, int sessionId) {
        this.version = version;
        this.type = type;
        this.sessionId = sessionId;
    }

    public int getVersion() {
        return version;
    }

    public int getType() {
        return type;
    }

    public int getSessionId() {
        return sessionId;
    }
}
