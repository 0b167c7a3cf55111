/*
 * Decodes a gatekeeper authentication failure packet into an error code and its text.
 * parseResponse reads the header, the group count and the groups through PacketCodec. It looks for
 * item 7 only in the group with id 0x0406 and takes the first byte of that item's value as the
 * code. describeError then maps the code to one of thirty-two fixed messages. AuthSuccessResponse
 * accepts the same 0x0406 group id, and neither parser checks the packet type. Which of the two
 * parses a packet must therefore be settled before parseResponse is called.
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
 * 网守认证失败
 *
 */
public class AuthFailedResponse {
    /**
     * Log tag set to the simple class name and used by every Log.i call here.
     */
    private final String TAG = AuthFailedResponse.class.getSimpleName();

    /**
     * 错误码
     */
    private short errorCode;
    /**
     * Text from describeError for errorCode; stays null until item 7 has been parsed.
     */
    private String errorMessage;
    /**
     * 0x0406=1030
     */
    private final int LIST_TYPE = 0x0406;
    /**
     * 错误码: 0x0007 = 7
     */
    private final short ITEM_ERROR_CODE = 0x0007;

    /**
     * 服务器处理失败: 0x0014 = 20
     */
    private final short ERR_SERVER_FAIL = 0x0014;
    /**
     * 服务器忙: 0x0015 = 21
     */
    private final short ERR_SERVER_BUSY = 0x0015;
    /**
     * 服务器未知代码: 0x0016 = 22
     */
    private final short ERR_UNKNOWN_CODE = 0x0016;
    /**
     * 发送的指令超过1条: 0x0017 = 23
     */
    private final short ERR_TOO_MANY_COMMANDS = 0x0017;
    /**
     * 参数错误: 0x0018 = 24
     */
    private final short ERR_PARAM = 0x0018;
    /**
     * 服务器响应超时: 0x0019 = 25
     */
    private final short ERR_SERVER_TIMEOUT = 0x0019;
    /**
     * 终端已注册到网守上: 0x0064 = 100
     */
    private final short ERR_ALREADY_REGISTERED = 0x0064;
    /**
     * 调度器地址错误: 0x0065 = 101
     */
    private final short ERR_SCHEDULER_ADDR = 0x0065;
    /**
     * 信令端口还未打开: 0x0066 = 102
     */
    private final short ERR_PORT_NOT_OPEN = 0x0066;
    /**
     * 网守请求发送失败: 0x0067 = 103
     */
    private final short ERR_REQUEST_SEND_FAILED = 0x0067;
    /**
     * 调度器响应超时: 0x0068 = 104
     */
    private final short ERR_SCHEDULER_TIMEOUT = 0x0068;
    /**
     * 用户主动取消登录: 0x0069 = 105
     */
    private final short ERR_USER_LOGOUT = 0x0069;
    /**
     * 上一次登录成功的用户号不存在: 0x006a = 106
     */
    private final short ERR_LAST_USER_MISSING = 0x006a;
    /**
     * 系统错误: 0x0078 = 120
     */
    private final short ERR_SYSTEM = 0x0078;
    /**
     * 调度器忙: 0x0079 = 121
     */
    private final short ERR_SCHEDULER_BUSY = 0x0079;
    /**
     * 终端未知错误: 0x007a = 122
     */
    private final short ERR_UNKNOWN_TERMINAL = 0x007a;
    /**
     * 网守还未启动: 0x007b = 123
     */
    private final short ERR_GATEWAY_NOT_STARTED = 0x007b;
    /**
     * 终端受限: 0x007c = 124
     */
    private final short ERR_TERMINAL_LIMITED = 0x007c;
    /**
     * 用户受限: 0x007d = 125
     */
    private final short ERR_USER_LIMITED = 0x007d;
    /**
     * 网守地址错误: 0x007e = 126
     */
    private final short ERR_GATEWAY_ADDR = 0x007e;
    /**
     * 调度器发送未知错误代码: 0x007f = 127
     */
    private final short ERR_SCHEDULER_UNKNOWN_CODE = 0x007f;
    /**
     * 用户不存在: 0x008c = 140
     */
    private final short ERR_USER_NOT_EXIST = 0x008c;
    /**
     * 密码错误 : 0x008d = 141
     */
    private final short ERR_PASSWORD = 0x008d;
    /**
     * 该用户在线: 0x008e = 142
     */
    private final short ERR_ALREADY_ONLINE = 0x008e;
    /**
     * 用户号码错误: 0x008f = 143
     */
    private final short ERR_USER_NUMBER = 0x008f;
    /**
     * 用户被锁定: 0x0090 = 144
     */
    private final short ERR_USER_LOCKED = 0x0090;
    /**
     * 用户IP被锁定: 0x0091 = 145
     */
    private final short ERR_USER_IP_LOCKED = 0x0091;
    /**
     * 用户登录的网守域: 0x0092 = 146
     */
    private final short ERR_USER_GATEWAY_DOMAIN = 0x0092;
    /**
     * 拒绝用户匿名登录: 0x0093 = 147
     */
    private final short ERR_ANONYMOUS_REJECTED = 0x0093;
    /**
     * 终端类型错误: 0x0094 = 148
     */
    private final short ERR_TERMINAL_TYPE = 0x0094;
    /**
     * 终端帐户过期: 0x0095 = 149
     */
    private final short ERR_TERMINAL_EXPIRED = 0x0095;
    /**
     * 帐户还未激活: 0x0096 = 150
     */
    private final short ERR_ACCOUNT_INACTIVE = 0x0096;

    /**
     * Returns 0 before parseResponse runs or when the packet has no item 7; 0 matches none of the
     * error constants.
     */
    public short getErrorCode() {
        return errorCode;
    }

    /**
     * Null both when no item 7 was found and when the code is outside the thirty-two mapped
     * values.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Fills errorCode and errorMessage from one whole packet, header included. Groups with ids
     * other than 0x0406 and items with tags other than 7 are skipped. If item 7 appears more than
     * once, the last one wins.
     */
    public void parseResponse(byte[] data) {
        if (GlobalConfig.debug) System.out.println("~~~~~~~~~~~~网守认证失败~~~~~~~~~~~~");

        UdpPacketHeader header = PacketCodec.decodeInfo(data);
        int packetNum = header.getPacketNum();
        int packetType = header.getPacketType();
        if (GlobalConfig.debug) {
            Log.i(TAG, "packetNum：" + packetNum);
            Log.i(TAG, "packetType：" + packetType);
        }

        // Reads the group count with the false flag, which is also passed to decodeGroups below,
        // unlike the true that AddFriendResponse passes.
        short dataListHead = PacketCodec.readCount(data, false);
        if (GlobalConfig.debug) Log.i(TAG, "dataListHead：" + dataListHead);

        List<TlvGroup> groups = PacketCodec.decodeGroups(data, dataListHead, false);
        for (TlvGroup group : groups) {
            int itemListType = group.getId();
            // Only logged; the items are already split by decodeGroups, so this value does not
            // limit the loop.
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
                        Log.i(TAG, "itemType:" + itemType);
                        Log.i(TAG, "itemDataType:" + itemDataType);
                        Log.i(TAG, "itemDataLenth:" + itemDataLenth);
                    }
                    byte[] itemData = item.getValue();

                    if (itemType == ITEM_ERROR_CODE) {
                        // Only the first value byte is read, wrapped in a one-byte array. Any
                        // further bytes are ignored, and an empty value throws
                        // ArrayIndexOutOfBoundsException. For example, if that byte gives 141
                        // (0x8D), the code matches ERR_PASSWORD and the message becomes 密码错误.
                        errorCode = ByteUtils.bytesToUnsignedByte(new byte[]{itemData[0]});
                        errorMessage = describeError(errorCode);
                        // This line logs whether or not GlobalConfig.debug is set, and it prints
                        // null for an unmapped code.
                        Log.i(TAG, "errorStr:" + errorMessage);

                    }
                }
            }
        }
    }

    /**
     * Maps the code to text through a switch over the thirty-two constants. The switch compiles
     * because each constant is a final short initialised with a literal.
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
            case ERR_ALREADY_REGISTERED:
                errorStr = "终端已注册到网守上";
                break;
            case ERR_SCHEDULER_ADDR:
                errorStr = "调度器地址错误";
                break;
            case ERR_PORT_NOT_OPEN:
                errorStr = "信令端口还未打开";
                break;
            case ERR_REQUEST_SEND_FAILED:
                errorStr = "网守请求发送失败";
                break;
            case ERR_SCHEDULER_TIMEOUT:
                errorStr = "调度器响应超时";
                break;
            case ERR_USER_LOGOUT:
                errorStr = "用户主动取消登录";
                break;
            case ERR_LAST_USER_MISSING:
                errorStr = "上一次登录成功的用户号不存在";
                break;
            case ERR_SYSTEM:
                errorStr = "系统错误";
                break;
            case ERR_SCHEDULER_BUSY:
                errorStr = "调度器忙";
                break;
            case ERR_UNKNOWN_TERMINAL:
                errorStr = "终端未知错误";
                break;
            case ERR_GATEWAY_NOT_STARTED:
                errorStr = "网守还未启动";
                break;
            case ERR_TERMINAL_LIMITED:
                errorStr = "终端受限";
                break;
            case ERR_USER_LIMITED:
                errorStr = "用户受限";
                break;
            case ERR_GATEWAY_ADDR:
                errorStr = "网守地址错误";
                break;
            case ERR_SCHEDULER_UNKNOWN_CODE:
                errorStr = "调度器发送未知错误代码";
                break;
            case ERR_USER_NOT_EXIST:
                errorStr = "用户不存在";
                break;
            case ERR_PASSWORD:
                errorStr = "密码错误";
                break;
            case ERR_ALREADY_ONLINE:
                errorStr = "该用户在线";
                break;
            case ERR_USER_NUMBER:
                errorStr = "用户号码错误";
                break;
            case ERR_USER_LOCKED:
                errorStr = "用户被锁定";
                break;
            case ERR_USER_IP_LOCKED:
                errorStr = "用户IP被锁定";
                break;
            case ERR_USER_GATEWAY_DOMAIN:
                errorStr = "用户登录的网守域";
                break;
            case ERR_ANONYMOUS_REJECTED:
                errorStr = "拒绝用户匿名登录";
                break;
            case ERR_TERMINAL_TYPE:
                errorStr = "终端类型错误";
                break;
            case ERR_TERMINAL_EXPIRED:
                errorStr = "终端帐户过期";
                break;
            // Code 150 reads as an inactive account here, though AddFriendResponse reads the same
            // number as a full friend list.
            case ERR_ACCOUNT_INACTIVE:
                errorStr = "帐户还未激活";
                break;
            // Any other value leaves errorStr null, so the caller receives null rather than a
            // generic message.
            default:
                break;
        }
        return errorStr;
    }
}
