/*
 * Builds the receipt a client sends back for a received text message. The caller sets session,
 * userId and msgNumber, then toBytes numbers the packet, lays out four TLV items in one group of
 * list type 1004 and passes everything to PacketCodec.encodeInfoGroupList. Fields persist between
 * calls, so one instance can be refilled and encoded again, each time with a new packet number.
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

/**
 * 文字消息接收回执的请求包
 *
 */
public class MessageReceiptRequest {
    private UdpPacketHead session;

    /**
     * 用户ID
     */
    private int userId;

    /**
     * 消息流水
     */
    private long msgNumber;

    /**
     * 返回对方的消息
     */
    private String responseMessage;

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
     * 消息流水: 0x0005 = 5
     */
    private final short ITEM_MSG_NUMBER = 0x0005;

    /**
     * 接收结果状态码: 0x0008 = 8
     */
    private final short ITEM_RESULT_CODE = 0x0008;

    /**
     * 设置的字体样式: 0x000d = 13
     */
    private final short ITEM_FONT_STYLE_RESULT = 0x000d;

    /**
     * 返回对方的消息: 0x000e = 14
     */
    private final short ITEM_RESPONSE_MESSAGE = 0x000e;


    public void setSession(UdpPacketHead session) {
        this.session = session;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setMsgNumber(long msgNumber) {
        this.msgNumber = msgNumber;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    /**
     * Only userId, msgNumber and session come from setters; the result code and font style result
     * are fixed in code.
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

        // The same itemType, itemDataType and itemValue variables are reused for every item; each
        // TlvItem is built before they are overwritten.
        int itemType = ITEM_USER_ID;
        int itemDataType = 3;// uint32;
        byte[] itemValue = ByteUtils.intToBytes(userId);
        items.add(new TlvItem((short) itemType, (short) itemDataType, itemValue));

        itemType = ITEM_MSG_NUMBER;
        // Data type 5 pairs with longToBytes, so the full 64-bit msgNumber is sent.
        itemDataType = 5;// uint64;
        itemValue = ByteUtils.longToBytes(msgNumber);
        items.add(new TlvItem((short) itemType, (short) itemDataType, itemValue));

        itemType = ITEM_RESULT_CODE;
        // BYTE items use the three-argument TlvItem constructor like the other fixed-width items;
        // only a variable-width value passes its own length.
        itemDataType = 1;// BYTE
        // The result code is always 100 and the font style result always 2, with no setters.
        itemValue = ByteUtils.shortToByte((short) 100);
        items.add(new TlvItem((short) itemType, (short) itemDataType, itemValue));

        itemType = ITEM_FONT_STYLE_RESULT;
        itemDataType = 1;// BYTE
        itemValue = ByteUtils.shortToByte((short) 2);
        items.add(new TlvItem((short) itemType, (short) itemDataType, itemValue));

        groups.add(new TlvGroup(itemListType, itemListSize, items));

        // session is passed as last set; without a setSession call it is null here.
        return PacketCodec.encodeInfoGroupList(header, session, (short) itemCount, groups);
    }


}
