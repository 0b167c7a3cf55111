/*
 * Builds the request for the friend list, which is only a frame header with command 10001 and no
 * body.
 */
package com.melmeza.im.data.login;

import com.melmeza.im.data.codec.PacketCodec;
import com.melmeza.im.data.codec.PacketHeader;

/**
 * Tcp请求数据包
 */

public class FriendListRequest {
    private final int commandId = 10001;

    public byte[] encode() {
        // A bare 4-byte header with length 0 and no body.
        PacketHeader packetHeader = new PacketHeader(commandId, 0);
        return PacketCodec.encodePacketHeader(packetHeader);
    }

}
