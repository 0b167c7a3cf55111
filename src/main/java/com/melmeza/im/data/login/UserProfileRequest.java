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

public class UserProfileRequest {
    private final int commandId = 10000;
    private final int subCommandId = 1007;

    private String account;
    private int gender;
    private int region;
    private String nickname;
    private byte[] avatar;
    private byte[] signature;
    private byte[] extraInfo;

    private final short accountTag = 1;
    private final short genderTag = 2;
    private final short regionTag = 3;
    private final short nicknameTag = 4;
    private final short avatarTag = 5;
    private final short signatureTag = 6;
    private final short extraTag = 8;
    private final short statusTag = 9;
    private final short birthdayTag = 11;
    private final short levelTag = 12;
    private final short flagTag = 13;
    private final short countTag = 14;
    private final short infoTag = 15;
    private final short extTag = 16;

    private final short versionTag = 18;
    private final short reservedTag = 19;

    public void setAccount(String account) {
        this.account = account;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setRegion(int region) {
        this.region = region;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setAvatar(byte[] avatar) {
        this.avatar = avatar;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public void setExtraInfo(byte[] extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * Items go out in list order. nickname must be set before encode(), or encode() throws.
     */
    public byte[] encode() {
        List<TlvGroup> tlvGroups = new ArrayList<TlvGroup>();
        List<TlvItem> items = new ArrayList<TlvItem>();

        byte[] birthdayBytes = ByteUtils.shortToByte((short) 1);
        TlvItem birthdayItem = new TlvItem(birthdayTag, (short) 1, birthdayBytes);
        items.add(birthdayItem);

        byte[] accountBytes = ByteUtils.intToBytes(region);
        TlvItem accountItem = new TlvItem(accountTag, (short) 3, accountBytes);
        items.add(accountItem);

        int nicknameLength = 0;
        // If gb2312 is unsupported, the nickname item is dropped and nicknameLength stays 0.
        try {
            nicknameLength = nickname.getBytes("gb2312").length;
            byte[] nicknameBytes = nickname.getBytes("gb2312");
            TlvItem nicknameItem = new TlvItem(genderTag, (short) 7, nicknameLength, nicknameBytes);
            items.add(nicknameItem);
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

        byte[] regionBytes = ByteUtils.intToBytes(ByteUtils.ipToInt(account));
        TlvItem regionItem = new TlvItem(regionTag, (short) 30, regionBytes);
        items.add(regionItem);

        byte[] genderBytes = ByteUtils.shortToBytes(gender);
        TlvItem genderItem = new TlvItem(nicknameTag, (short) 6, genderBytes);
        items.add(genderItem);

        byte[] avatarLengthBytes = ByteUtils.shortToBytes(64);
        TlvItem pictrueItem = new TlvItem(avatarTag, (short) 6, avatarLengthBytes);
        items.add(pictrueItem);

        // Type 6 is decoded as a fixed 2-byte value, and the length sum below counts 2 bytes here.
        // So signature, extraInfo and avatar are each expected to be 2 bytes long.
        TlvItem signatureItem = new TlvItem(extraTag, (short) 6, signature);
        items.add(signatureItem);

        TlvItem personalInfoItem = new TlvItem(infoTag, (short) 6, extraInfo);
        items.add(personalInfoItem);


        TlvItem avatarItem = new TlvItem(signatureTag, (short) 6, avatar);
        items.add(avatarItem);

        byte[] flagBytes = ByteUtils.shortToBytes(7);
        TlvItem flagItem = new TlvItem(flagTag, (short) 6, flagBytes);
        items.add(flagItem);


        byte[] statusBytes = ByteUtils.shortToByte((short) 0);
        TlvItem statusItem = new TlvItem(statusTag, (short) 1, statusBytes);
        items.add(statusItem);

        byte[] levelBytes = ByteUtils.shortToByte((short) 1);
        TlvItem levelItem = new TlvItem(levelTag, (short) 1, levelBytes);
        items.add(levelItem);

        byte[] extBytes = ByteUtils.intToBytes(0);
        TlvItem extItem = new TlvItem(extTag, (short) 3, extBytes);
        items.add(extItem);

        // The sum comes to 71 + nicknameLength, which matches the items only when each type 6
        // array is 2 bytes. A 6-byte nickname gives groupLength 77 and packetLength 78.
        int commonPartLength = 14 + nicknameLength;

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

        byte[] infoArray = PacketCodec.encodePacketGroups(packetHeader, (short) 1, tlvGroups);

        return infoArray;
    }
}
