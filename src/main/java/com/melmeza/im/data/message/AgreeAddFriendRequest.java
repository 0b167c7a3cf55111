/*
 * Builds the UDP packet that answers a friend invitation. The setters fill six values, and
 * toBytes() takes a fresh packet number from GlobalConfig.counter and wraps the six values as TLV
 * items in one group of type 0x0403. PacketCodec then writes header, session head, group count and
 * group. Item widths are fixed by their data types, which is why the group size is a constant.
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
 * 同意被加为好友的请求包
 *
 */
public class AgreeAddFriendRequest {
	private final String TAG = AgreeAddFriendRequest.class.getSimpleName();

	/**
	 * Written after the packet header as it is; toBytes neither fills nor checks it.
	 */
	private UdpPacketHead session;

	/**
	 * 默认好友组
	 */
	private int groupId;

	/**
	 * 好友链表ID
	 */
	private long listId;

	/**
	 * 验证ID
	 */
	private int validateId;

	/**
	 * 邀请结果  是否同意添加
	 */
	private short resultType;

	/**
	 * 通讯录类型
	 */
	private short addrListType;

	/**
	 * 是否加对方为好友
	 */
	private short addSrcUser;

	/**
	 * 0x2EF2=12018
	 */
	private final int PACKET_TYPE = 0x2EF2;

	/**
	 * 0x0403=1027
	 */
	private final int LIST_TYPE = 0x0403;

	/**
	 * 默认好友组: 0x0003 = 3
	 */
	private final short ITEM_GROUP_ID = 0x0003;

	/**
	 * 好友链表ID: 0x0005 = 5
	 */
	private final short ITEM_LIST_ID = 0x0005;

	/**
	 * 验证ID: 0x0006 = 6
	 */
	private final short ITEM_VALIDATE_ID = 0x0006;

	/**
	 * 邀请结果: 0x0008 = 8
	 */
	private final short ITEM_RESULT_TYPE = 0x0008;

	/**
	 * 通讯录类型: 0x000c = 12
	 */
	private final short ITEM_ADDR_LIST_TYPE = 0x000c;

	/**
	 * 是否加对方为好友: 0x000d = 13
	 */
	private final short ITEM_ADD_SRC_USER = 0x000d;


	/**
	 * Must be set before toBytes.
	 */
	public void setSession(UdpPacketHead session) {
		this.session = session;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public void setListId(long listId) {
		this.listId = listId;
	}

	public void setValidateId(int validateId) {
		this.validateId = validateId;
	}

	public void setResultType(short resultType) {
		this.resultType = resultType;
	}

	public void setAddrListType(short addrListType) {
		this.addrListType = addrListType;
	}

	public void setAddSrcUser(short addSrcUser) {
		this.addSrcUser = addSrcUser;
	}

	/**
	 * The session head is passed to the encoder exactly as set, so setSession must be called
	 * before this.
	 */
	public byte[] toBytes(){
		// The pre-increment advances the shared counter before use, so each call gets a new
		// number. A counter of 41 gives packet 42.
		int packetNum = ++GlobalConfig.counter;
		// Each call uses up one counter value even if the bytes are never sent, since the
		// increment happens before encoding.
		UdpPacketHeader header = new UdpPacketHeader(packetNum, PACKET_TYPE);

		// One group, matching the single groups.add below.
		int itemCount = 1;

		List<TlvGroup> groups = new ArrayList<TlvGroup>();

		// LIST_TYPE becomes the TLV group id.
		int itemListType = LIST_TYPE;
		// Fixed because every item here has a fixed-width value. Adding, removing or widening an
		// item means changing this number too.
		int itemListSize = 31;

		// The 31 above is 4 + 8 + 4 + 1 + 1 + 1 = 19 value bytes plus a tag byte and a type byte
		// for each of the six items, 12 more.
		List<TlvItem> items = new ArrayList<TlvItem>();

		int itemType =  ITEM_GROUP_ID ;
		int itemDataType=3;//uint32;
		byte[] itemValue = ByteUtils.intToBytes(groupId);
		// Items are written in the order added: group id, list id, validate id, then the three
		// one-byte values.
		items.add(new TlvItem((short) itemType, (short) itemDataType, itemValue));

		itemType =  ITEM_LIST_ID ;
		itemDataType=5;//uint64
		// Type 5 is an 8-byte value, so the full long listId goes out.
		itemValue = ByteUtils.longToBytes(listId);
		items.add(new TlvItem((short) itemType, (short) itemDataType, itemValue));

		itemType =  ITEM_VALIDATE_ID ;
		itemDataType=3;//uint32;
		itemValue = ByteUtils.intToBytes(validateId);
		items.add(new TlvItem((short) itemType, (short) itemDataType, itemValue));

		itemType =  ITEM_RESULT_TYPE ;
		// resultType, addrListType and addSrcUser are shorts but are sent with data type 1 (BYTE)
		// through shortToByte.
		itemDataType=1;//BYTE;
		itemValue = ByteUtils.shortToByte(resultType);
		items.add(new TlvItem((short) itemType, (short) itemDataType, itemValue));

		itemType =  ITEM_ADDR_LIST_TYPE ;
		itemDataType=1;//BYTE;
		itemValue = ByteUtils.shortToByte(addrListType);
		items.add(new TlvItem((short) itemType, (short) itemDataType, itemValue));

		itemType =  ITEM_ADD_SRC_USER ;
		itemDataType=1;//BYTE;
		itemValue = ByteUtils.shortToByte(addSrcUser);
		items.add(new TlvItem((short) itemType, (short) itemDataType, itemValue));


		// The group carries the hand-set size 31 rather than a measured one.
		groups.add(new TlvGroup(itemListType, itemListSize, items));

		// itemCount is passed as the group count, 1 for the single group; encodeInfoGroupList
		// writes it before the group.
		return PacketCodec.encodeInfoGroupList(header,session, (short) itemCount, groups);
	}

}
