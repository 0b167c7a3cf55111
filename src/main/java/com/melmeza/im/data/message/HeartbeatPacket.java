/*
 * Builds the heartbeat request packet from a stored session and decodes the header and session id
 * of a reply.
 */
package com.melmeza.im.data.message;

import com.melmeza.im.data.codec.PacketCodec;
import com.melmeza.im.data.codec.UdpPacketHeader;
import com.melmeza.im.global.GlobalConfig;

public class HeartbeatPacket {
    //-------------udp基本属性和方法----------------------
    private final int commandId = 12004;
    private UdpPacketHead session;

    public void setSession(UdpPacketHead session) {
        this.session = session;
    }

    public void processReply(byte[] msgData) {
        UdpPacketHeader header = PacketCodec.decodeInfo(msgData);
        int packetNum = header.getPacketNum();
        int packetType = header.getPacketType();
        SessionId sessionId = PacketCodec.decodeSessionId(msgData);
    }

    public byte[] encode() {
        // The pre-increment advances the app-wide GlobalConfig.counter before use, so each call
        // gets a new packet number from that shared counter.
        UdpPacketHeader header = new UdpPacketHeader(++GlobalConfig.counter, commandId);
        return PacketCodec.encodeInfo(header, session);
    }
}
