/*
 * Builds the byte form of a logout request. encode takes a fresh packet number from
 * GlobalConfig.counter and wraps one random int in a single TLV item inside a single group. It
 * then hands header, session and group list to PacketCodec.encodeInfoGroupList. The session field
 * stays null until setSession is called.
 */
package com.melmeza.im.data.message;

import com.melmeza.im.data.codec.PacketCodec;
import com.melmeza.im.data.codec.TlvGroup;
import com.melmeza.im.data.codec.TlvItem;
import com.melmeza.im.data.codec.UdpPacketHeader;
import com.melmeza.im.global.GlobalConfig;
import com.melmeza.im.utils.ByteUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Logout request, command 12006. It carries one TLV group whose single item holds a random int.
 */
public class LogoutRequest{
    private final int commandId = 12006;
    private final int protocolVersion = 1009;
    private final short packetType = 1;
    //-------------udp基本属性和方法----------------------
    private UdpPacketHead session;

    public void setSession(UdpPacketHead session) {
        this.session = session;
    }

    public LogoutRequest() {
    }

    /**
     * Each call takes the next GlobalConfig.counter value and draws a new random value, so two
     * encodes produce different bytes.
     */
    public byte[] encode() {
        // The counter is static and shared, so every request type draws from one rising sequence
        // of packet numbers.
        UdpPacketHeader header = new UdpPacketHeader(++GlobalConfig.counter, commandId);
        // groupCount is sent separately from the list, so keep it equal to tlvGroupList.size().
        short groupCount = 1;


        List<TlvGroup> tlvGroupList = new ArrayList<>();
        // This is the same number as protocolVersion but written as its own literal, so change
        // both together.
        int groupType = 1009;
        int groupLength = 10;
        List<TlvItem> tlvList = new ArrayList<>();
        int itemTag = 1;
        // Passed in the slot where the other requests pass the data type, in which 3 is marked
        // uint32, matching the 4-byte int value.
        int itemLength = 3;
        // nextInt(Integer.MAX_VALUE) returns 0 to 2147483646, so the value is never negative.
        byte[] itemValue = ByteUtils.intToBytes(new Random().nextInt(Integer.MAX_VALUE));
        tlvList.add(new TlvItem((short)itemTag, (short)itemLength, itemValue));
        tlvGroupList.add(new TlvGroup(groupType, groupLength, tlvList));

        return PacketCodec.encodeInfoGroupList(header, session, groupCount, tlvGroupList);
    }
}
