/*
 * Decodes a reply to an add-friend request from a raw packet into a target user id, a result code
 * with its text, and an address list type. parseResponse reads the header, the group count and the
 * groups through PacketCodec. It then walks only the group whose id is 0x0403 and stores each
 * recognised item in its field. describeError turns the result code into text. The getters return
 * what the last parseResponse call stored, so they give 0 or null before it runs, and a field
 * keeps its old value when a packet lacks that item.
 */
package com.melmeza.im.data.message;

import android.util.Log;

import com.melmeza.im.data.codec.PacketCodec;
import com.melmeza.im.data.codec.TlvGroup;
import com.melmeza.im.data.codec.TlvItem;
import com.melmeza.im.data.codec.UdpPacketHeader;
import com.melmeza.im.global.GlobalConfig;
import com.melmeza.im.utils.ByteArrays;
import com.melmeza.im.utils.ByteUtils;

import java.util.List;

/**
 * 添加好友回复包
 *
 */
public class AddFriendResponse {
    /**
     * Log tag set to the simple class name; every Log.i call in this class uses it.
     */
    private final String TAG = AddFriendResponse.class.getSimpleName();

    /**
     * 目标用户ID
     */
    private int targetUserId;
    /**
     * 结果码
     */
    private short resultCode;
    /**
     * 结果信息
     */
    private String resultMessage;
    /**
     * 地址列表类型
     */
    private short addrListType;

    /**
     * 0x0403=1027
     */
    private final int LIST_TYPE = 0x0403;
    /**
     * 目标用户ID: 0x0002 = 2
     */
    private final short ITEM_TARGET_USER_ID = 0x0002;
    /**
     * 结果码: 0x0007 = 7
     */
    private final short ITEM_RESULT_CODE = 0x0007;
    /**
     * 地址列表类型: 0x000c = 12
     */
    private final short ITEM_ADDR_LIST_TYPE = 0x000c;

    /**
     * 服务器处理失败: 0x0014 = 20
     */
    private final short ERR_SERVER_FAIL = 0x0014;
    /**
     * 服务器忙: 0x0015 = 21
     */
    private final short ERR_SERVER_BUSY = 0x0015;
    /*
     * 服务器未知代码: 0x0016 = 22
     */
    private final short ERR_UNKNOWN_CODE = 0x0016;
    /*
     * 发送的指令超过1条: 0x0017 = 23
     */
    private final short ERR_TOO_MANY_COMMANDS = 0x0017;
    /*
     * 参数错误: 0x0018 = 24
     */
    private final short ERR_PARAM = 0x0018;
    /*
     * 服务器响应超时: 0x0019 = 25
     */
    private final short ERR_SERVER_TIMEOUT = 0x0019;
    /*
     * 好友列表溢出(好友列表容纳不下新用户): 0x0096 = 150
     */
    private final short ERR_FRIEND_LIST_FULL = 0x0096;
    /*
     * 好友已存在: 0x0097 = 151
     */
    private final short ERR_FRIEND_EXISTS = 0x0097;
    /*
     * 对方设置拒绝: 0x0099 = 153
     */
    private final short ERR_PEER_REJECTED_SETTING = 0x0099;
    /*
     * 对方拒绝发送方的请求: 0x009a = 154
     */
    private final short ERR_PEER_REJECTED_REQUEST = 0x009a;

    public int getTargetUserId() {
        return targetUserId;
    }

    /**
     * Raw code from item 7; compare it with the ERR_ constants, or use getResultMessage for the
     * text.
     */
    public short getResultCode() {
        return resultCode;
    }

    /**
     * Null when the code matches none of the ten constants, or when no result item has been
     * parsed.
     */
    public String getResultMessage() {
        return resultMessage;
    }

    public short getAddrListType() {
        return addrListType;
    }

    /**
     * Fills the fields from one packet. data must be the whole packet, header included, because
     * the same array goes to every PacketCodec call. Items with other tags and groups with other
     * ids are skipped, and a tag that appears twice overwrites the earlier value. packetType is
     * read and logged but never checked, so any packet type is accepted.
     */
    public void parseResponse(byte[] data) {
        if (GlobalConfig.debug) {
            Log.i(TAG, "添加好友失败返回共：" + data.length + "个字节：");
            ByteArrays.printBytes(data);
        }

        UdpPacketHeader header = PacketCodec.decodeInfo(data);
        int packetNum = header.getPacketNum();
        int packetType = header.getPacketType();
        if (GlobalConfig.debug) {
            Log.i(TAG, "packetNum：" + packetNum);
            Log.i(TAG, "packetType：" + packetType);
        }

        // Reads the group count. The true flag is passed both here and to decodeGroups, whereas
        // the auth parsers pass false to the same two calls.
        short dataListHead = PacketCodec.readCount(data, true);
        if (GlobalConfig.debug) Log.i(TAG, "dataListHead：" + dataListHead);

        List<TlvGroup> itemMap = PacketCodec.decodeGroups(data, dataListHead, true);
        for (int i = 0; i < itemMap.size(); i++) {
            TlvGroup group = itemMap.get(i);

            if (GlobalConfig.debug) Log.i(TAG, "===========itemList " + i + "=============");

            int itemListType = group.getId();
            // Only logged; decodeGroups has already split the items, so this length does not bound
            // the item loop.
            int itemListEndPos = group.getLength();
            if (GlobalConfig.debug) {
                Log.i(TAG, "itemListType:" + itemListType);
                Log.i(TAG, "itemListEndPos:" + itemListEndPos);
            }
            // Only the 0x0403 group is searched for this reply's items; other groups are ignored.
            if (itemListType == LIST_TYPE) {

                List<TlvItem> items = group.getItems();
                for (int j = 0; j < items.size(); j++) {
                    TlvItem item = items.get(j);
                    if (GlobalConfig.debug) Log.i(TAG, "------item " + j + "------");

                    int itemType = item.getTag();
                    int itemDataType = item.getType();
                    int itemDataLenth = item.getLength();
                    if (GlobalConfig.debug) {
                        Log.i(TAG, "itemType:" + itemType);
                        Log.i(TAG, "itemDataType:" + itemDataType);
                        Log.i(TAG, "itemDataLenth:" + itemDataLenth);
                    }
                    byte[] itemData = item.getValue();


                    if (itemType == ITEM_TARGET_USER_ID) {

                        targetUserId = ByteUtils.bytesToInt(itemData);
                        if (GlobalConfig.debug) Log.i(TAG, "dstUserId:" + targetUserId);

                    } else if (itemType == ITEM_RESULT_CODE) {

                        // Stored as a short and then mapped to text. For example, a code of 0x0097
                        // (151) gives resultMessage 好友已存在, while 30 matches no case and leaves
                        // resultMessage null.
                        resultCode = ByteUtils.bytesToUnsignedByte(itemData);
                        resultMessage = describeError(resultCode);
                        if (GlobalConfig.debug) Log.i(TAG, "resultCode:" + resultCode + resultMessage);

                    } else if (itemType == ITEM_ADDR_LIST_TYPE) {

                        // Kept as a raw number; no constant in this class gives its values a
                        // meaning.
                        addrListType = ByteUtils.bytesToUnsignedByte(itemData);
                        if (GlobalConfig.debug) Log.i(TAG, "addrListType:" + addrListType);

                    }
                }
            }
        }
    }

    /**
     * Maps a result code to its text, and any code outside the ten constants falls to default and
     * returns null. In this class 150 means the friend list is full, while AuthFailedResponse
     * reads the same number as an inactive account. The meaning of a code therefore depends on
     * which reply class decodes it.
     */
    private String describeError(short errorCode) {
        String errorStr = null;
        switch (errorCode) {
            case ERR_SERVER_FAIL:
                errorStr = "服务器处理失败";
                break;
            case ERR_SERVER_BUSY:
                errorStr = "服务器忙";
                break;
            case ERR_UNKNOWN_CODE:
                errorStr = "服务器未知代码";
                break;
            case ERR_TOO_MANY_COMMANDS:
                errorStr = "发送的指令超过1条";
                break;
            case ERR_PARAM:
                errorStr = "参数错误";
                break;
            case ERR_SERVER_TIMEOUT:
                errorStr = "服务器响应超时";
                break;
            case ERR_FRIEND_LIST_FULL:
                errorStr = "好友列表溢出(好友列表容纳不下新用户)";
                break;
            case ERR_FRIEND_EXISTS:
                errorStr = "好友已存在";
                break;
            case ERR_PEER_REJECTED_SETTING:
                errorStr = "对方设置拒绝";
                break;
            case ERR_PEER_REJECTED_REQUEST:
                errorStr = "对方拒绝发送方的请求";
                break;
            default:
                break;
        }
        return errorStr;
    }
}
