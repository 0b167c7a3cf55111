/*
 * Builds a text-message request to another user. After the setters fill session, target id,
 * message number and text, toBytes takes the next shared packet number. It writes the target id,
 * message number and GB2312 text as three TLV items in one group of list type 1004 and returns
 * PacketCodec.encodeInfoGroupList's output.
 */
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
 * 发送文字消息请求包
	 */
	public class SendTextMessageRequest {
		private UdpPacketHead session;

		/**
		 * 消息目标用户通讯录ID
		 */
		private int dstUserId;

		/**
		 * 消息流水
		 */
		private long msgNumber;

		/**
		 * 消息内容
		 */
		private String message;

		/**
		 * 0x2EE2=12002
		 */
		private final int PACKET_TYPE = 0x2EE2;

		/**
		 * 0x03EC=1004
		 */
		private final int LIST_TYPE = 0x03EC;

		/**
		 * 消息目标用户通讯录ID: 0x0002 = 2
		 */
		private final short ITEM_DST_USER_ID = 0x0002;

		/**
		 * 消息流水: 0x0005 = 5
		 */
		private final short ITEM_MSG_NUMBER = 0x0005;

		/**
		 * 消息内容: 0x0007 = 7
		 */
		private final short ITEM_MESSAGE = 0x0007;

		public void setSession(UdpPacketHead session) {
			this.session = session;
		}

		public void setDstUserId(int dstUserId) {
			this.dstUserId = dstUserId;
		}

		public void setMsgNumber(long msgNumber) {
			this.msgNumber = msgNumber;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		/**
		 * message must be set before this, because a null message throws NullPointerException at
		 * getBytes.
		 */
		public byte[] toBytes() {
			int packetNum = ++GlobalConfig.counter;
			UdpPacketHeader header = new UdpPacketHeader(packetNum, PACKET_TYPE);

			int itemCount = 1;

			List<TlvGroup> groups = new ArrayList<>();

			int itemListType = LIST_TYPE;

			List<TlvItem> items = new ArrayList<>();

			int itemType = ITEM_DST_USER_ID;
			int itemDataType = 3;// uint32;
			byte[] itemValue = ByteUtils.intToBytes(dstUserId);
			items.add(new TlvItem((short) itemType, (short) itemDataType, itemValue));

			itemType = ITEM_MSG_NUMBER;
			itemDataType = 5;// uint64;
			itemValue = ByteUtils.longToBytes(msgNumber);
			items.add(new TlvItem((short) itemType, (short) itemDataType, itemValue));

			itemType = ITEM_MESSAGE;
			itemDataType = 7;// DATABUFF
			int itemLength = 0;
			try {
				// The length is counted in GB2312 bytes, not characters. Two Chinese characters
				// give 4 bytes, so itemListSize becomes 24.
				itemLength = message.getBytes("gb2312").length;
				// getBytes runs a second time for the value; both calls encode the same string the
				// same way, so the length matches the array.
				itemValue = message.getBytes("gb2312");
				// Uses the constructor that takes an explicit length, because this value has
				// variable width.
				items.add(new TlvItem((short) itemType, (short) itemDataType, itemLength, itemValue));
			} catch (UnsupportedEncodingException e) {
				// On an unsupported charset the message item is skipped, itemLength stays 0, and
				// the packet is still built with only the first two items.
				e.printStackTrace();
			}

			// Computed after the try so the size follows whether the message item was added.
			int itemListSize = 20 + itemLength;
			// The fixed 20 is 2 + 4 for the target id, 2 + 8 for the message number, and 2 + 2 for
			// the message item's tag and length ahead of its bytes.
			groups.add(new TlvGroup(itemListType, itemListSize, items));

			return PacketCodec.encodeInfoGroupList(header, session, (short) itemCount, groups);
		}
	}
