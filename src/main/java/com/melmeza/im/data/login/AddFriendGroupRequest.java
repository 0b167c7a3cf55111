/*
 * Builds a one-group TCP request under command 10008 and group id 1025. The group holds a gb2312
 * name as a type-7 field with tag 4 and the group type as a one-byte type-1 field with tag 6, and
 * is sent through PacketCodec.encodeSessionGroupList. Call setSession and setGroupName before
 * encode, because both values are used with no null check.
 */
package com.melmeza.im.data.login;

import android.util.Log;

import com.melmeza.im.data.codec.PacketCodec;
import com.melmeza.im.data.codec.PacketHeader;
import com.melmeza.im.data.codec.TlvGroup;
import com.melmeza.im.data.codec.TlvItem;
import com.melmeza.im.global.GlobalConfig;
import com.melmeza.im.utils.ByteArrays;
import com.melmeza.im.utils.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Tcp请求数据包
 */

public class AddFriendGroupRequest {
    private final String logTag = AddFriendGroupRequest.class.getSimpleName();
    private TcpDataHead session;
    private final int commandId = 10008;
    private final int subCommandId = 1025;

    private String groupName;
    private short groupType;

    private final short nameTag = 4;
    private final short typeTag = 6;

    public void setSession(TcpDataHead session) {
        this.session = session;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setGroupType(short groupType) {
        this.groupType = groupType;
    }

    public byte[] encode() {
        List<TlvGroup> tlvGroups = new ArrayList<TlvGroup>();
        List<TlvItem> items = new ArrayList<TlvItem>();
        int nameLength = 0;
        try {
            // If the gb2312 charset is unsupported, the name field is left out and nameLength
            // stays 0.
            nameLength = groupName.getBytes("gb2312").length;
            byte[] nameBytes = groupName.getBytes("gb2312");
            TlvItem groupNameItem = new TlvItem(nameTag, (short) 7, nameLength, nameBytes);
            items.add(groupNameItem);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // groupType is written as one byte, which matches the one-byte value decodeFields reads
        // for type 1.
        byte[] typeBytes = ByteUtils.shortToByte(groupType);
        TlvItem typeItem = new TlvItem(typeTag, (short) 1, typeBytes);
        items.add(typeItem);

        // Example: a 6-byte name gives groupLength 17 and packetLength 26. PacketCodec writes
        // these as given, so adding or resizing a field means redoing these sums by hand.
        int groupLength = 8 + nameLength + 1 + 1 + 1;
        int packetLength = 1 + groupLength + 8;
        PacketHeader packetHeader = new PacketHeader(commandId, packetLength);

        TlvGroup group = new TlvGroup(subCommandId, groupLength, items);
        tlvGroups.add(group);

        byte[] tcpRequestArray = PacketCodec.encodeSessionGroupList(packetHeader, session, (short) 1, tlvGroups);

        if (GlobalConfig.debug) {
            Log.i(logTag, "发送添加好友分组Tcp共" + tcpRequestArray.length + "个字节：");
            ByteArrays.printBytes(tcpRequestArray);
        }
        return tcpRequestArray;
    }
}
