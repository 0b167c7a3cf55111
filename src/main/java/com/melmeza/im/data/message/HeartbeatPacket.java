package com.melmeza.im.data.message;

import com.melmeza.im.data.codec.PacketCodec;
import com.melmeza.im.data.codec.PacketHeader2;
import com.melmeza.im.global.GlobalConfig;

/**
 * Heartbeat packet, command 12004. It carries only the header and the session, with no TLV group
 * list.
 */
public class HeartbeatPacket {
    //-------------udp基本属性和方法----------------------
    private final int commandId = 12004;
    private UdpPacketHead session;

    public void setSession(UdpPacketHead session) {
        this.session = session;
    }

    public void processReply(byte[] msgData) {
        PacketHeader2 header2 = PacketCodec.decodeInfo(msgData);
        int commandId = header2.getCommandId();
        int packetSize = header2.getPacketSize();
        SessionId userId = PacketCodec.decodeUserId(msgData);
    }

    /**
     * Each call takes the next GlobalConfig.counter value as its sequence number. The session set
     * through setSession is passed as it is.
     */
    public byte[] encode() {
        PacketHeader2 header2 = new PacketHeader2(++GlobalConfig.counter, commandId);
        byte[] data = PacketCodec.encodeInfo(header2, session);
        return data;
    }
}
