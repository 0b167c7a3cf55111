/*
 * Builds the TCP frame that asks to add a friend. The setters fill the fields, and encode() turns
 * them into one TLV group of five items: group id, friend id, remark, status and flag. encode()
 * works out the group and frame lengths by hand and has PacketCodec write header, session head,
 * group count and group. The hand-made lengths are written into the frame, so they must match the
 * items exactly.
 */
package com.melmeza.im.data.login;

import com.melmeza.im.data.codec.PacketCodec;
import com.melmeza.im.data.codec.PacketHeader;
import com.melmeza.im.data.codec.TlvGroup;
import com.melmeza.im.data.codec.TlvItem;
import com.melmeza.im.utils.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Tcp请求数据包
 */

public class AddFriendTcpRequest {
    /**
     * Written by encodeSessionGroupList after the frame header; its 8 bytes are the + 8 in
     * packetLength.
     */
    private TcpDataHead session;
    private final int commandId = 10006;
    /**
     * Becomes the TLV group id.
     */
    private final int subCommandId = 1027;

    private int groupId;
    private int friendId;
    private String remark;
    private short status;
    private short flag;

    private final short groupIdTag = 2;
    private final short friendIdTag = 3;
    private final short remarkTag = 4;
    private final short statusTag = 11;
    private final short flagTag = 12;

    public void setSession(TcpDataHead session) {
        this.session = session;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setFriendId(int friendId) {
        this.friendId = friendId;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setStatus(short status) {
        this.status = status;
    }

    public void setFlag(short flag) {
        this.flag = flag;
    }

    /**
     * session and remark must be set before encode(); if either is null, encode() throws.
     */
    public byte[] encode() {
        List<TlvGroup> tlvGroups = new ArrayList<TlvGroup>();
        List<TlvItem> items = new ArrayList<TlvItem>();

        byte[] groupIdBytes = ByteUtils.intToBytes(groupId);
        // Type 3 holds a 4-byte int value.
        TlvItem groupIdItem = new TlvItem(groupIdTag, (short) 3, groupIdBytes);
        items.add(groupIdItem);

        byte[] friendIdBytes = ByteUtils.intToBytes(friendId);
        TlvItem friendIdItem = new TlvItem(friendIdTag, (short) 3, friendIdBytes);
        items.add(friendIdItem);

        int remarkLength = 0;
        // If gb2312 is unsupported, the remark item is dropped and remarkLength stays 0.
        try {
            // Counts encoded bytes, not characters: a two-character Chinese remark is 4 bytes in
            // GB2312.
            remarkLength = remark.getBytes("gb2312").length;
            byte[] remarkBytes = remark.getBytes("gb2312");
            // Type 7 is variable-length, so the item also carries remarkLength; its tag, type and
            // 2-byte length are the last 4 of the 20.
            TlvItem remarkItem = new TlvItem(remarkTag, (short) 7, remarkLength, remarkBytes);
            items.add(remarkItem);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        byte[] statusBytes = ByteUtils.shortToByte(status);
        // Type 1 holds one value byte, so status and flag each add 3 bytes to groupLength.
        TlvItem statusItem = new TlvItem(statusTag, (short) 1, statusBytes);
        items.add(statusItem);

        byte[] flagBytes = ByteUtils.shortToByte(flag);
        TlvItem flagItem = new TlvItem(flagTag, (short) 1, flagBytes);
        items.add(flagItem);


        // 20 covers the group header (4), the two 6-byte int items and the remark's tag, type and
        // length (4). The six 1s are the status and flag items at 3 bytes each.
        int commonPartLength = 20 + remarkLength;
        int groupLength = commonPartLength + 1 + 1 + 1 + 1 + 1 + 1;
        // A 4-byte remark gives groupLength 30 and packetLength 39.
        int packetLength = 1 + groupLength + 8;

        PacketHeader packetHeader = new PacketHeader(commandId, packetLength);

        TlvGroup group = new TlvGroup(subCommandId, groupLength, items);
        tlvGroups.add(group);

        // The count 1 matches the single group added above.
        return PacketCodec.encodeSessionGroupList(packetHeader, session, (short) 1, tlvGroups);
    }
}
