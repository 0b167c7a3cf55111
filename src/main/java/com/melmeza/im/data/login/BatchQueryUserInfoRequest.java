/*
 * Builds a one-group TCP request under command 10032 and group id 1047. Its only field, tag 1 of
 * type 9, holds the user ids as back-to-back 4-byte ints, and it is sent through
 * PacketCodec.encodeSessionGroupList. Call setSession and setUserIds before encode.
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

public class BatchQueryUserInfoRequest {
    private final String logTag = BatchQueryUserInfoRequest.class.getSimpleName();
    private TcpDataHead session;
    private final int commandId = 10032;
    private final int subCommandId = 1047;

    private List<Integer> userIds;

    private final short userIdsTag = 1;


    public void setSession(TcpDataHead session) {
        this.session = session;
    }


    public void setUserIds(List<Integer> userIds) {
        this.userIds = userIds;
    }

    public byte[] encode() {
        List<TlvGroup> tlvGroups = new ArrayList<>();
        List<TlvItem> items = new ArrayList<>();

        List<byte[]> byteList = new ArrayList<>();
        // Each id takes 4 bytes, so n ids give a 4n-byte value. An empty list gives an empty value
        // with length 0.
        for (Integer item : userIds) {
            byteList.add(ByteUtils.intToBytes(item));
        }
        byte[] userIdsBytes = ByteArrays.concat(byteList);
        // The type-9 length goes out in a 2-byte field, so more than 16383 ids (65532 bytes) will
        // not fit.
        int userIdsLength = userIdsBytes.length;
        TlvItem userIdsItem = new TlvItem(userIdsTag, (short) 9, userIdsLength, userIdsBytes);
        items.add(userIdsItem);


        // Example: 3 ids give a 12-byte value, groupLength 20 and packetLength 29.
        int groupLength = 8 + userIdsLength;
        int packetLength = 1 + groupLength + 8;
        PacketHeader packetHeader = new PacketHeader(commandId, packetLength);

        TlvGroup group = new TlvGroup(subCommandId, groupLength, items);
        tlvGroups.add(group);

        byte[] tcpRequestArray = PacketCodec.encodeSessionGroupList(packetHeader, session, (short) 1, tlvGroups);

        if (GlobalConfig.debug) {
            Log.i(logTag, "发送批量查询用户资料Tcp共" + tcpRequestArray.length + "个字节：");
            ByteArrays.printBytes(tcpRequestArray);
        }
        return tcpRequestArray;
    }
}
