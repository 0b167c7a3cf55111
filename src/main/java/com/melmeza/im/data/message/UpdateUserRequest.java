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
 * 更新用户普通资料的请求包
 *
 */
public class UpdateUserRequest {
	private final String TAG = UpdateUserRequest.class.getSimpleName();

	private UdpPacketHead session;

	/**
	 * 用户ID
	 */
	private int userId;

	/**
	 * 时间戳
	 */
	private long timestamp;

	/**
	 * 标记
	 */
	private int flags;

	/**
	 * 模式
	 */
	private short mode;

	/**
	 * 等级
	 */
	private short level;

	/**
	 * 状态
	 */
	private short state;

	/**
	 * 0x2EF2=12018
	 */
	private final int PACKET_TYPE = 0x2EF2;

	/**
	 * 0x0403=1027
	 */
	private final int LIST_TYPE = 0x0403;

	/**
	 * 用户ID: 0x0003 = 3
	 */
	private final short ITEM_USER_ID = 0x0003;

	/**
	 * 时间戳: 0x0005 = 5
	 */
	private final short ITEM_TIMESTAMP = 0x0005;

	/**
	 * 标记: 0x0006 = 6
	 */
	private final short ITEM_FLAGS = 0x0006;

	/**
	 * 模式: 0x0008 = 8
	 */
	private final short ITEM_MODE = 0x0008;

	/**
	 * 等级: 0x000c = 12
	 */
	private final short ITEM_LEVEL = 0x000c;

	/**
	 * 状态: 0x000d = 13
	 */
	private final short ITEM_STATE = 0x000d;


	public void setSession(UdpPacketHead session) {
		this.session = session;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public void setMode(short mode) {
		this.mode = mode;
	}

	public void setLevel(short level) {
		this.level = level;
	}

	public void setState(short state) {
		this.state = state;
	}

	/**
	 * The session head is passed to the encoder exactly as set, so setSession must be called
	 * before this.
	 */
	public byte[] toBytes(){
		// The pre-increment advances the shared counter before use, so each call gets a new
		// number. A counter of 41 gives packet 42.
		int packetNum = ++GlobalConfig.counter;
		UdpPacketHeader header = new UdpPacketHeader(packetNum, PACKET_TYPE);

		// One group, matching the single groups.add below.
		int itemCount = 1;

		List<TlvGroup> groups = new ArrayList<TlvGroup>();

		int itemListType = LIST_TYPE;
		// Fixed because every item here has a fixed-width value. Adding, removing or widening an
		// item means changing this number too.
		int itemListSize = 31;

		List<TlvItem> items = new ArrayList<TlvItem>();

		int itemType =  ITEM_USER_ID ;
		int itemDataType=3;//uint32;
		byte[] itemValue = ByteUtils.intToBytes(userId);
		items.add(new TlvItem((short) itemType, (short) itemDataType, itemValue));

		itemType =  ITEM_TIMESTAMP ;
		itemDataType=5;//uint64
		itemValue = ByteUtils.longToBytes(timestamp);
		items.add(new TlvItem((short) itemType, (short) itemDataType, itemValue));

		itemType =  ITEM_FLAGS ;
		itemDataType=3;//uint32;
		itemValue = ByteUtils.intToBytes(flags);
		items.add(new TlvItem((short) itemType, (short) itemDataType, itemValue));

		itemType =  ITEM_MODE ;
		// mode, level and state are shorts but are sent with data type 1 (BYTE) through
		// shortToByte.
		itemDataType=1;//BYTE;
		itemValue = ByteUtils.shortToByte(mode);
		items.add(new TlvItem((short) itemType, (short) itemDataType, itemValue));

		itemType =  ITEM_LEVEL ;
		itemDataType=1;//BYTE;
		itemValue = ByteUtils.shortToByte(level);
		items.add(new TlvItem((short) itemType, (short) itemDataType, itemValue));

		itemType =  ITEM_STATE ;
		itemDataType=1;//BYTE;
		itemValue = ByteUtils.shortToByte(state);
		items.add(new TlvItem((short) itemType, (short) itemDataType, itemValue));


		groups.add(new TlvGroup(itemListType, itemListSize, items));

		byte[] data = PacketCodec.encodeInfoGroupList(header,session, (short) itemCount, groups);

		return data;
	}

}
