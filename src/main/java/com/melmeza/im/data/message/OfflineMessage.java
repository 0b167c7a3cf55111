/*
 * Decodes an offline-message packet of type 13026 into the sender id, message serial number,
 * message text and send time. Packets of any other type leave the object untouched. For a matching
 * packet it reads the group count, decodes that many TLV groups, and walks the items of every
 * group regardless of group id, assigning each recognised tag to its field. Fields are not reset
 * between calls, so a tag absent from this packet leaves the value from a previous parse.
 */
package com.melmeza.im.data.message;

import com.melmeza.im.data.codec.PacketCodec;
import com.melmeza.im.data.codec.TlvGroup;
import com.melmeza.im.data.codec.TlvItem;
import com.melmeza.im.data.codec.UdpPacketHeader;
import com.melmeza.im.global.GlobalConfig;
import com.melmeza.im.utils.ByteArrays;
import com.melmeza.im.utils.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class OfflineMessage {

	private int fromUserId;// 消息来源用户通讯录ID
	private long msgNumber;// 消息流水
	private String message;// 消息内容
	private String msgSendTime;// 消息发送时间

	public int getFromUserId() {
		return fromUserId;
	}

	public String getMessage() {
		return message;
	}

	public String getMsgSendTime() {
		return msgSendTime;
	}

	private final short ITEM_FROM_USER_ID = 0x01;// 消息来源用户通讯录ID
	private final short ITEM_MSG_NUMBER = 0x05;// 消息流水
	private final short ITEM_MESSAGE = 0x07;// 消息内容
	private final short ITEM_SEND_TIME = 0x09;// 消息发送时间

	public void parse(byte[] bytes) {
		UdpPacketHeader header = PacketCodec.decodeInfo(bytes);
		int packetNum = header.getPacketNum(); // 请求响应包序号
		int packetType = header.getPacketType(); // 请求包名
		if (GlobalConfig.debug) {
			System.out.println("packetNum：" + packetNum);
			System.out.println("packetType：" + packetType);
		}

		// The type check guards all item decoding; the header itself is decoded for every packet,
		// whatever its type.
		if (packetType == 13026) { // 收到离线消息
			if (GlobalConfig.debug) System.out.println("~~~~~~~~~~收到离线消息~~~~~~~~~~~~");
			short dataListHead = PacketCodec.readCount(bytes, true); // 包头中的包信息列表条数
			if (GlobalConfig.debug) System.out.println("dataListHead：" + dataListHead);
			
			List<TlvGroup> itemList = PacketCodec.decodeGroups(bytes, dataListHead, true);
			// Unlike AddFriendRequest, group ids are not filtered here. Tags from every group land
			// in the same fields, so a later group's item overwrites an earlier one with the same
			// tag.
			for (TlvGroup group : itemList) {
				if (GlobalConfig.debug) System.out.println("==========================");
				int itemListType = group.getId();
				int itemListEndPos = group.getLength();
				if (GlobalConfig.debug) {
					System.out.println("itemListType:" + itemListType);
					System.out.println("itemListEndPos:" + itemListEndPos);
				}
				List<TlvItem> itemList2 = group.getItems();
				for (TlvItem mItem : itemList2) {
					if (GlobalConfig.debug) System.out.println("------------------");

					short itemType2 = mItem.getTag(); // 获取项目唯一标识符
					short itemDataType2 = mItem.getType(); // 获取数据类型
					int itemDataLength2 = mItem.getLength(); // 获取数据长度
					if (GlobalConfig.debug) {
						System.out.println("itemType:" + itemType2);
						System.out.println("itemDataType:" + itemDataType2);
						System.out.println("itemDataLenth:" + itemDataLength2);
					}
					byte[] dataSub = mItem.getValue(); // 真实数据
					
					if (itemType2 == ITEM_FROM_USER_ID) {
						this.fromUserId = ByteUtils.bytesToInt(dataSub);
						if (GlobalConfig.debug) System.out.println("fromUserId:" + fromUserId);
					} else if (itemType2 == ITEM_MSG_NUMBER) {
						this.msgNumber = ByteUtils.bytesToLong(dataSub);
						if (GlobalConfig.debug) System.out.println("msgNumber:" + msgNumber);
					} else if (itemType2 == ITEM_MESSAGE) {
						try {
							// GB2312 decoding; on UnsupportedEncodingException the stack trace is
							// printed and message keeps its prior value, null if never set.
							this.message = new String(dataSub, "gb2312");
							if (GlobalConfig.debug) System.out.println("message:" + message);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else if (itemType2 == ITEM_SEND_TIME) {
						// Same seven-byte layout as the request time in AddFriendRequest: the year
						// in bytes 0 and 1, then month, day, hour, minute and second. A value with
						// fewer than seven bytes throws ArrayIndexOutOfBoundsException out of
						// parse.
						int year = ByteUtils.bytesToUnsignedShort(ByteArrays.subBytes(dataSub, 0, 2));
						short month = ByteUtils.bytesToUnsignedByte(new byte[] {dataSub[2]});
						short day = ByteUtils.bytesToUnsignedByte(new byte[] {dataSub[3]});
						short hour = ByteUtils.bytesToUnsignedByte(new byte[] {dataSub[4]});
						short minute = ByteUtils.bytesToUnsignedByte(new byte[] {dataSub[5]});
						short second = ByteUtils.bytesToUnsignedByte(new byte[] {dataSub[6]});
						
						// Builds year-month-day hour:minute:second text with zero padding, e.g.
						// hour 9 and minute 5 give "09:05".
						msgSendTime = String.format("%04d", year) + "-" + String.format("%02d", month) + "-" + String.format("%02d", day) + " "
								 + String.format("%02d", hour) + ":" + String.format("%02d", minute) + ":" + String.format("%02d", second);
						if (GlobalConfig.debug) System.out.println("msgSendTime:" + msgSendTime);
					}
				}
			}

		}
	}
}
