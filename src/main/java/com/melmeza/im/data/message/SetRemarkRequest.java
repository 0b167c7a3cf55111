package com.melmeza.im.data.message;

import com.melmeza.im.data.codec.PacketCodec;
import com.melmeza.im.data.codec.TlvGroup;
import com.melmeza.im.data.codec.TlvItem;
import com.melmeza.im.data.codec.UdpPacketHeader;
import com.melmeza.im.global.GlobalConfig;
import com.melmeza.im.utils.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 更改用户备注请求包
	 */
	public class SetRemarkRequest {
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
		 * 用户名称
		 */
		private String name;

		/**
		 * 0x2EE2=12002
		 */
		private final int PACKET_TYPE = 0x2EE2;

		/**
		 * 0x03EC=1004
		 */
		private final int LIST_TYPE = 0x03EC;

		/**
		 * 用户ID: 0x0002 = 2
		 */
		private final short ITEM_USER_ID = 0x0002;

		/**
		 * 时间戳: 0x0005 = 5
		 */
		private final short ITEM_TIMESTAMP = 0x0005;

		/**
		 * 用户名称: 0x0007 = 7
		 */
		private final short ITEM_NAME = 0x0007;

		public void setSession(UdpPacketHead session) {
			this.session = session;
		}

		public void setUserId(int userId) {
			this.userId = userId;
		}

		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}

		public void setName(String name) {
			this.name = name;
		}

		/**
		 * name must be set before this, because a null name throws NullPointerException at
		 * getBytes.
		 */
		public byte[] toBytes() {
			int packetNum = ++GlobalConfig.counter;
			UdpPacketHeader header = new UdpPacketHeader(packetNum, PACKET_TYPE);

			int itemCount = 1;

			List<TlvGroup> groups = new ArrayList<>();

			int itemListType = LIST_TYPE;

			List<TlvItem> items = new ArrayList<>();

			int itemType = ITEM_USER_ID;
			int itemDataType = 3;// uint32;
			byte[] itemValue = ByteUtils.intToBytes(userId);
			items.add(new TlvItem((short) itemType, (short) itemDataType, itemValue));

			itemType = ITEM_TIMESTAMP;
			itemDataType = 5;// uint64;
			itemValue = ByteUtils.longToBytes(timestamp);
			items.add(new TlvItem((short) itemType, (short) itemDataType, itemValue));

			itemType = ITEM_NAME;
			itemDataType = 7;// DATABUFF
			int itemLength = 0;
			try {
				// The length is counted in GB2312 bytes, not characters. Two Chinese characters
				// give 4 bytes, so itemListSize becomes 24.
				itemLength = name.getBytes("gb2312").length;
				itemValue = name.getBytes("gb2312");
				// Uses the constructor that takes an explicit length, because this value has
				// variable width.
				items.add(new TlvItem((short) itemType, (short) itemDataType, itemLength, itemValue));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// Computed after the try so the size follows whether the name item was added.
			int itemListSize = 20 + itemLength;
			groups.add(new TlvGroup(itemListType, itemListSize, items));

			byte[] data = PacketCodec.encodeInfoGroupList(header, session, (short) itemCount, groups);

			return data;
		}
	}
