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
 * 登录信息请求包
 *
 */
public class LoginRequest {

	private int userId;

	private int targetId;

	private byte[] terminalType;

	private byte[] epCoreVersion;

	private byte[] epAppVersion;

	/**
	 * 0x2af8=11000
	 */
	private final int PACKET_TYPE = 0x2af8;

	/**
	 * 0x0406=1030
	 */
	private final int LIST_TYPE = 0x0406;

	/**
	 * 用户ID: 0x0001 = 1
	 */
	private final short ITEM_USER_ID = 0x0001;

	/**
	 * 目标ID: 0x0002 = 2
	 */
	private final short ITEM_TARGET_ID = 0x0002;

	/**
	 * 终端类型: 0x0003 = 3
	 */
	private final short ITEM_TERMINAL_TYPE = 0x0003;

	/**
	 * 终端核心版本号: 0x0004 = 4
	 */
	private final short ITEM_EP_CORE_VERSION = 0x0004;

	/**
	 * 终端应用程序版本: 0x0008 = 8
	 */
	private final short ITEM_EP_APP_VERSION = 0x0008;

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setTargetId(int targetId) {
		this.targetId = targetId;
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
	 * Builds the login packet without a session head (encodeInfoGroups), unlike the requests that
	 * use encodeSessionGroupList.
	 */
	public byte[] toBytes() {
		// Advances the shared counter before use, as the other requests do, so the login gets a
		// fresh packet number.
		int packetNum = ++GlobalConfig.counter;
		UdpPacketHeader header = new UdpPacketHeader(packetNum, PACKET_TYPE);

		// Must equal the number of groups added below, which is one.
		int itemCount = 1;

		List<TlvGroup> groups = new ArrayList<>();

		int itemListType = LIST_TYPE;
		int itemListSize = 28;

		List<TlvItem> items = new ArrayList<>();

		int itemType = ITEM_USER_ID;
		int itemDataType = 3;// uint32;
		byte[] itemValue = ByteUtils.intToBytes(userId);
		items.add(new TlvItem((short) itemType, (short) itemDataType, itemValue));

		itemType = ITEM_TARGET_ID;
		itemDataType = 3;// uint32;
		itemValue = ByteUtils.intToBytes(targetId);
		items.add(new TlvItem((short) itemType, (short) itemDataType, itemValue));

		// Items are written in list order: user, target, core version, app version, then terminal
		// type. This is not tag order (1, 2, 4, 8, 3).
		itemType = ITEM_EP_CORE_VERSION;
		itemDataType = 6;// BYTE ARRAY;
		itemValue = epCoreVersion;
		items.add(new TlvItem((short) itemType, (short) itemDataType, itemValue));

		itemType = ITEM_EP_APP_VERSION;
		itemDataType = 6;// BYTE ARRAY;
		itemValue = epAppVersion;
		items.add(new TlvItem((short) itemType, (short) itemDataType, itemValue));

		itemType = ITEM_TERMINAL_TYPE;
		itemDataType = 6;// BYTE ARRAY;
		itemValue = terminalType;
		items.add(new TlvItem((short) itemType, (short) itemDataType, itemValue));

		groups.add(new TlvGroup(itemListType, itemListSize, items));

		return PacketCodec.encodeInfoGroups(header, (short) itemCount, groups);
	}
}
