/*
 * Builds a one-group TCP request under command 10005 and group id 1008. It carries two 4-byte
 * type-3 fields, the user id under tag 1 and the query type under tag 2, and is sent through
 * PacketCodec.encodeSessionGroupList. Call setSession before encode; userId and queryType stay 0
 * if never set.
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

import java.util.ArrayList;
import java.util.List;

/**
 * Tcp请求数据包
 */

public class QueryUserInfoRequest {
    private final String logTag = QueryUserInfoRequest.class.getSimpleName();
    private TcpDataHead session;
    private final int commandId = 10005;
    private final int subCommandId = 1008;

    private int userId;
    private int queryType;

    private final short userIdTag = 1;
    private final short queryTypeTag = 2;


    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setSession(TcpDataHead session) {
        this.session = session;
    }


    public void setQueryType(int queryType) {
        this.queryType = queryType;
    }

    public byte[] encode() {
        List<TlvGroup> tlvGroups = new ArrayList<TlvGroup>();
        List<TlvItem> items = new ArrayList<TlvItem>();

        // decodeFields reads type 3 back as exactly 4 bytes, so both values go out as full ints.
        byte[] userIdBytes = ByteUtils.intToBytes(userId);
        TlvItem userIdItem = new TlvItem(userIdTag, (short) 3, userIdBytes);
        items.add(userIdItem);

        byte[] queryTypeBytes = ByteUtils.intToBytes(queryType);
        TlvItem queryTypeItem = new TlvItem(queryTypeTag, (short) 3, queryTypeBytes);
        items.add(queryTypeItem);

        // Both fields have a fixed size, so the group length is a constant sum, 16, which gives
        // packetLength 25. Changing a field's type or adding a field means recounting this sum by
        // hand.
        int groupLength = 4 + 2 + 1 + 2 + 1 + 2 + 1 + 2 + 1;
        int packetLength = 1 + groupLength + 8;
        PacketHeader packetHeader = new PacketHeader(commandId, packetLength);

        TlvGroup group = new TlvGroup(subCommandId, groupLength, items);
        tlvGroups.add(group);

        byte[] tcpRequestArray = PacketCodec.encodeSessionGroupList(packetHeader, session, (short) 1, tlvGroups);

        if (GlobalConfig.debug) {
            Log.i(logTag, "发送查询用户信息Tcp共" + tcpRequestArray.length + "个字节：");
            ByteArrays.printBytes(tcpRequestArray);
        }
        return tcpRequestArray;
    }
}
