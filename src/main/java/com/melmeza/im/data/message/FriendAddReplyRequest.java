package com.melmeza.im.data.message;

import com.melmeza.im.data.codec.PacketCodec;
import com.melmeza.im.data.codec.TlvGroup;
import com.melmeza.im.data.codec.TlvItem;
import com.melmeza.im.data.codec.UdpPacketHeader;
import com.melmeza.im.global.GlobalConfig;
import com.melmeza.im.utils.ByteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友添加回复包的请求包
 *
 */
public class FriendAddReplyRequest {
    private UdpPacketHead session;

    /**
     * 用户ID
     */
    private int userId;

    /**
     * 时间戳
     */
    private long timestamp;

    /**
     * 用户名称
     */
    private String name;

    /**
     * 0x2EE3=12003
     */
    private final int PACKET_TYPE = 0x2EE3;

    /**
     * 0x03EC=1004
     */
    private final int LIST_TYPE = 0x03EC;

    /**
     * 用户ID: 0x0001 = 1
     */
    private final short ITEM_USER_ID = 0x0001;

    /**
     * 时间戳: 0x0005 = 5
     */
    private final short ITEM_TIMESTAMP = 0x0005;

    /**
     * 状态: 0x0008 = 8
     */
    private final short ITEM_STATUS = 0x0008;

    /**
     * 添加请求的答复原因: 0x000d = 13
     */
    private final short ITEM_REASON = 0x000d;

    /**
     * 好友申请附加信息: 0x000e = 14
     */
    private final short ITEM_EXTRA = 0x000e;


    public void setSession(UdpPacketHead session) {
        this.session = session;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Only userId, timestamp and session come from setters. Status and reason are fixed in code.
     */
    public byte[] toBytes() {
        // Advances the shared counter before use, so every reply gets a fresh packet number.
        int packetNum = ++GlobalConfig.counter;
        UdpPacketHeader header = new UdpPacketHeader(packetNum, PACKET_TYPE);

        // One group, matching the single groups.add below.
        int itemCount = 1;

        List<TlvGroup> groups = new ArrayList<>();

        int itemListType = LIST_TYPE;
        // Fixed size for the four fixed-width items; change it together with the items.
        int itemListSize = 22;

        List<TlvItem> items = new ArrayList<>();

        int itemType = ITEM_USER_ID;
        int itemDataType = 3;// uint32;
        byte[] itemValue = ByteUtils.intToBytes(userId);
        items.add(new TlvItem((short) itemType, (short) itemDataType, itemValue));

        itemType = ITEM_TIMESTAMP;
        itemDataType = 5;// uint64;
        itemValue = ByteUtils.longToBytes(timestamp);
        items.add(new TlvItem((short) itemType, (short) itemDataType, itemValue));

        itemType = ITEM_STATUS;
        itemDataType = 1;// BYTE
        // Status is always 100 and reason is always 2, and there are no setters for either.
        itemValue = ByteUtils.shortToByte((short) 100);
        items.add(new TlvItem((short) itemType, (short) itemDataType, itemValue));

        itemType = ITEM_REASON;
        itemDataType = 1;// BYTE
        itemValue = ByteUtils.shortToByte((short) 2);
        items.add(new TlvItem((short) itemType, (short) itemDataType, itemValue));

        groups.add(new TlvGroup(itemListType, itemListSize, items));

        byte[] data = PacketCodec.encodeInfoGroupList(header, session, (short) itemCount, groups);

        return data;
    }


}
