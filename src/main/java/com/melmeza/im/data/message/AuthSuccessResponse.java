/*
 * Decodes a gatekeeper authentication success packet into a gateway IP string and port.
 * parseResponse reads the header, the group count and the groups through PacketCodec, then
 * searches only the 0x0406 group. Item 5 becomes gkIp and item 6 becomes gkPort. The getters
 * return null and 0 until a packet carrying those items has been parsed.
 */
package com.melmeza.im.data.message;

import android.util.Log;

import com.melmeza.im.data.codec.PacketCodec;
import com.melmeza.im.data.codec.TlvGroup;
import com.melmeza.im.data.codec.TlvItem;
import com.melmeza.im.data.codec.UdpPacketHeader;
import com.melmeza.im.global.GlobalConfig;
import com.melmeza.im.utils.ByteUtils;

import java.util.List;

/**
 * 网守认证成功后回复包
 *
 */
public class AuthSuccessResponse {
    private final String TAG = AuthSuccessResponse.class.getSimpleName();
    /**
     * 网关IP
     */
    private String gkIp;
    /**
     * 网关端口
     */
    private int gkPort;

    /**
     * 0x0406=1030
     */
    private final int LIST_TYPE = 0x0406;

    /**
     * 网关IP: 0x0005 = 5
     */
    private final short ITEM_GK_IP = 0x0005;

    /**
     * 网关端口: 0x0006 = 6
     */
    private final short ITEM_GK_PORT = 0x0006;

    public String getGkIp() {
        return gkIp;
    }

    public int getGkPort() {
        return gkPort;
    }

    /**
     * Takes the whole packet and passes false to readCount and decodeGroups, as AuthFailedResponse
     * does. Unknown tags are skipped, and a repeated tag overwrites the earlier value.
     */
    public void parseResponse(byte[] data) {
        if (GlobalConfig.debug) System.out.println("~~~~~~~~~~~~网守认证成功~~~~~~~~~~~~");

        UdpPacketHeader header = PacketCodec.decodeInfo(data);
        int packetNum = header.getPacketNum();
        int packetType = header.getPacketType();
        if (GlobalConfig.debug) {
            Log.i(TAG, "packetNum：" + packetNum);
            Log.i(TAG, "packetType：" + packetType);
        }

        short dataListHead = PacketCodec.readCount(data, false);
        if (GlobalConfig.debug) Log.i(TAG, "dataListHead：" + dataListHead);

        List<TlvGroup> groups = PacketCodec.decodeGroups(data, dataListHead, false);
        for (TlvGroup group : groups) {
            int itemListType = group.getId();
            int itemListEndPos = group.getLength();
            if (GlobalConfig.debug) {
                Log.i(TAG, "itemListType:" + itemListType);
                Log.i(TAG, "itemListEndPos:" + itemListEndPos);
            }
            if (itemListType == LIST_TYPE) {
                List<TlvItem> items = group.getItems();
                for (TlvItem item : items) {
                    int itemType = item.getTag();
                    int itemDataType = item.getType();
                    int itemDataLenth = item.getLength();
                    if (GlobalConfig.debug) {
                        Log.i(TAG, "------------------------");
                        Log.i(TAG, "itemType:" + itemType);
                        Log.i(TAG, "itemDataType:" + itemDataType);
                        Log.i(TAG, "itemDataLenth:" + itemDataLenth);
                    }
                    byte[] itemData = item.getValue();

                    if (itemType == ITEM_GK_IP) {
                        // The IP text comes from ByteUtils.ipToString applied to the whole item
                        // value.
                        gkIp = ByteUtils.ipToString(itemData);
                        if (GlobalConfig.debug) Log.i(TAG, "gkIp:" + gkIp);
                    } else if (itemType == ITEM_GK_PORT) {
                        // The port is decoded by bytesToUnsignedShort and stored in an int field.
                        gkPort = ByteUtils.bytesToUnsignedShort(itemData);
                        if (GlobalConfig.debug) Log.i(TAG, "gkPort:" + gkPort);
                    }
                }
            }
        }
    }
}
