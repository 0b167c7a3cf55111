/*
 * Builds the TCP login frame. The setters take the caller's id, password, local address and
 * terminal bytes, and encode() places them, with fixed values for the other tags, into one TLV
 * group with id 1007 under command 10000. Each item pairs a tag with a data type that decides its
 * size. encode() sums those sizes by hand into groupLength and then packetLength.
 * PacketCodec.encodePacketGroups then writes header, group count and group, with no session head.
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

public class TcpLoginRequest {
    private final int commandId = 10000;
    private final int subCommandId = 1007;

    private String localIp;
    private int localPort;
    private int userId;
    private String password;
    private byte[] terminalType;
    private byte[] epCoreVersion;
    private byte[] epAppVersion;

    private final short userIdTag = 1;
    private final short passwordTag = 2;
    private final short localIpTag = 3;
    private final short localPortTag = 4;
    private final short avatarTag = 5;
    private final short terminalTypeTag = 6;
    private final short epCoreVersionTag = 8;
    private final short statusTag = 9;
    private final short birthdayTag = 11;
    private final short levelTag = 12;
    private final short flagTag = 13;
    private final short countTag = 14;
    private final short epAppVersionTag = 15;
    private final short extTag = 16;

    private final short versionTag = 18;
    private final short reservedTag = 19;

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setTerminalType(byte[] terminalType) {
        this.terminalType = terminalType;
    }

    public void setEpCoreVersion(byte[] epCoreVersion) {
        this.epCoreVersion = epCoreVersion;
    }

    public void setEpAppVersion(byte[] epAppVersion) {
        this.epAppVersion = epAppVersion;
    }

    /**
     * Items go out in list order. password must be set before encode(), or encode() throws.
     */
    public byte[] encode() {
        List<TlvGroup> tlvGroups = new ArrayList<TlvGroup>();
        List<TlvItem> items = new ArrayList<TlvItem>();

        // Fixed values go out for birthday, reserved, version, count, avatar, flag, status, level
        // and ext; only the id, password, local address and the three byte arrays come from the
        // setters.
        byte[] birthdayBytes = ByteUtils.shortToByte((short) 1);
        TlvItem birthdayItem = new TlvItem(birthdayTag, (short) 1, birthdayBytes);
        items.add(birthdayItem);

        byte[] userIdBytes = ByteUtils.intToBytes(userId);
        TlvItem userIdItem = new TlvItem(userIdTag, (short) 3, userIdBytes);
        items.add(userIdItem);

        int passwordLength = 0;
        // If gb2312 is unsupported, the password item is dropped and passwordLength stays 0.
        try {
            // Counts encoded bytes, not characters; ASCII characters take one byte each in GB2312
            // and Chinese ones two.
            passwordLength = password.getBytes("gb2312").length;
            byte[] passwordBytes = password.getBytes("gb2312");
            // The 4-argument constructor is the one used for type 7, which carries its length with
            // the value, as the remark in AddFriendTcpRequest does.
            TlvItem passwordItem = new TlvItem(passwordTag, (short) 7, passwordLength, passwordBytes);
            items.add(passwordItem);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        byte[] reservedBytes = ByteUtils.shortToByte((short) 1);
        TlvItem reservedItem = new TlvItem(reservedTag, (short) 1, reservedBytes);
        items.add(reservedItem);

        byte[] versionBytes = ByteUtils.shortToByte((short) 0);
        TlvItem versionItem = new TlvItem(versionTag, (short) 1, versionBytes);
        items.add(versionItem);

        byte[] countBytes = ByteUtils.intToBytes(0);
        TlvItem countItem = new TlvItem(countTag, (short) 3, countBytes);
        items.add(countItem);

        // The dotted local address becomes an int and then 4 value bytes; this item uses type 30
        // rather than 3, though its value is the width of an int.
        byte[] localIpBytes = ByteUtils.intToBytes(ByteUtils.ipToInt(localIp));
        TlvItem localIpItem = new TlvItem(localIpTag, (short) 30, localIpBytes);
        items.add(localIpItem);

        // The port goes out as a 2-byte type 6 value through shortToBytes.
        byte[] localPortBytes = ByteUtils.shortToBytes(localPort);
        TlvItem localPortItem = new TlvItem(localPortTag, (short) 6, localPortBytes);
        items.add(localPortItem);

        byte[] avatarLengthBytes = ByteUtils.shortToBytes(64);
        TlvItem pictureItem = new TlvItem(avatarTag, (short) 6, avatarLengthBytes);
        items.add(pictureItem);

        // Type 6 is decoded as a fixed 2-byte value, and the length sum below counts 2 bytes here.
        // So epCoreVersion, epAppVersion and terminalType are each expected to be 2 bytes long.
        TlvItem epCoreVersionItem = new TlvItem(epCoreVersionTag, (short) 6, epCoreVersion);
        items.add(epCoreVersionItem);

        TlvItem epAppVersionItem = new TlvItem(epAppVersionTag, (short) 6, epAppVersion);
        items.add(epAppVersionItem);


        TlvItem terminalTypeItem = new TlvItem(terminalTypeTag, (short) 6, terminalType);
        items.add(terminalTypeItem);

        // The flag value 7 goes out the same 2-byte way as the port.
        byte[] flagBytes = ByteUtils.shortToBytes(7);
        TlvItem flagItem = new TlvItem(flagTag, (short) 6, flagBytes);
        items.add(flagItem);


        // Status 0 and level 1 are single-byte type 1 items, like birthday, reserved and version
        // above.
        byte[] statusBytes = ByteUtils.shortToByte((short) 0);
        TlvItem statusItem = new TlvItem(statusTag, (short) 1, statusBytes);
        items.add(statusItem);

        byte[] levelBytes = ByteUtils.shortToByte((short) 1);
        TlvItem levelItem = new TlvItem(levelTag, (short) 1, levelBytes);
        items.add(levelItem);

        byte[] extBytes = ByteUtils.intToBytes(0);
        TlvItem extItem = new TlvItem(extTag, (short) 3, extBytes);
        items.add(extItem);

        // The sum comes to 71 + passwordLength, which matches the items only when each type 6
        // array is 2 bytes. A 6-byte password gives groupLength 77 and packetLength 78.
        int commonPartLength = 14 + passwordLength;

        // The terms follow the item sizes by hand: each item adds a tag byte and a type byte
        // before its value, for example 1 + 1 + 4 for a 4-byte int and 1 + 1 + 2 for a 2-byte type
        // 6 value. Adding, removing or resizing an item means editing this sum, or the declared
        // lengths stop matching what PacketCodec writes.
        int groupLength = commonPartLength + 1 + 1 + 4
                + 1 + 1 + 2
                + 1 + 1 + 2
                + 1 + 1 + 2
                + 1 + 1 + 2
                + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1
                + 1 + 1 + 1 + 2
                + 1 + 1 + 4
                + 1 + 1 + 2
                + 1 + 1 + 4
                + 1 + 1 + 1 + 1 + 1 + 1
                ;


        // Unlike the requests built with encodeSessionGroupList, this length counts only the
        // group-count byte and the group, with nothing added for a head.
        int packetLength = 1 + groupLength;

        PacketHeader packetHeader = new PacketHeader(commandId, packetLength);

        TlvGroup group = new TlvGroup(subCommandId, groupLength, items);
        tlvGroups.add(group);

        // Count 1 matches the single group in tlvGroups.
        return PacketCodec.encodePacketGroups(packetHeader, (short) 1, tlvGroups);
    }
}
