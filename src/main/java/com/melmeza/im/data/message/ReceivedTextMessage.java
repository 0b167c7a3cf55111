/*
 * Decodes a received text-message packet of type 13004 into the sender id, message serial number
 * and GB2312 text. parse changes no fields for any other packet type. For a match it decodes the
 * announced number of TLV groups and reads tags 0x01, 0x05 and 0x07 from every group, ignoring
 * group ids and any other tag.
 */
package com.melmeza.im.data.message;

import android.util.Log;

import com.melmeza.im.data.codec.PacketCodec;
import com.melmeza.im.data.codec.TlvGroup;
import com.melmeza.im.data.codec.TlvItem;
import com.melmeza.im.data.codec.UdpPacketHeader;
import com.melmeza.im.global.GlobalConfig;
import com.melmeza.im.utils.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class ReceivedTextMessage {
	private final String TAG = ReceivedTextMessage.class.getSimpleName();

	private final int TYPE_TEXT_MESSAGE = 1004;// 文字消息

	private int fromUserId;// 消息来源用户通讯录ID
	private long msgNumber;// 消息流水
	private String message;// 消息内容

	public String getMessage() {
		return message;
	}

	public int getFromUserId() {
		return fromUserId;
	}

	public long getMsgNumber() {
		return msgNumber;
	}

	private final short ITEM_FROM_USER_ID = 0x01;// 消息来源用户通讯录ID
	private final short ITEM_MSG_NUMBER = 0x05;// 消息流水
	private final short ITEM_MESSAGE = 0x07;// 消息内容

	public void parse(byte[] bytes) {
		UdpPacketHeader header = PacketCodec.decodeInfo(bytes);
		int packetNum = header.getPacketNum(); // 请求响应包序号
		int packetType = header.getPacketType(); // 请求包名
		// These two lines log every packet before the type test, with no GlobalConfig.debug check,
		// unlike the rest of parse.
		Log.i(TAG, "packetNum：" + packetNum);
		Log.i(TAG, "packetType：" + packetType);

		if (packetType == 13004) { // 收到文字消息
			if (GlobalConfig.debug) Log.i(TAG, "~~~~~~~~~~收到的文字消息~~~~~~~~~~~~");
			short dataListHead = PacketCodec.readCount(bytes, true); // 包头中的包信息列表条数
			if (GlobalConfig.debug) Log.i(TAG, "dataListHead：" + dataListHead);
			
			List<TlvGroup> itemList = PacketCodec.decodeGroups(bytes, dataListHead, true);
			for (TlvGroup group : itemList) {
				if (GlobalConfig.debug) Log.i(TAG, "==========================");
				int itemListType = group.getId();
				int itemListEndPos = group.getLength();
				if (GlobalConfig.debug) {
					Log.i(TAG, "itemListType:" + itemListType);
					Log.i(TAG, "itemListEndPos:" + itemListEndPos);
				}
				
				List<TlvItem> itemList2 = group.getItems();
				for (TlvItem mItem : itemList2) {
					if (GlobalConfig.debug) Log.i(TAG, "------------------");

					short itemType2 = mItem.getTag(); // 获取项目唯一标识符
					short itemDataType2 = mItem.getType(); // 获取数据类型
					int itemDataLength2 = mItem.getLength(); // 获取数据长度
					if (GlobalConfig.debug) {
						Log.i(TAG, "itemType:" + itemType2);
						Log.i(TAG, "itemDataType:" + itemDataType2);
						Log.i(TAG, "itemDataLenth:" + itemDataLength2);
					}
					byte[] dataSub = mItem.getValue(); // 真实数据
					
					// Later items with the same tag overwrite earlier ones. A tag missing from the
					// packet leaves the value from a previous call, so reusing one instance across
					// packets can mix their data.
					if (itemType2 == ITEM_FROM_USER_ID) {
						this.fromUserId = ByteUtils.bytesToInt(dataSub);
						if (GlobalConfig.debug) Log.i(TAG, "fromUserId:" + fromUserId);
					} else if (itemType2 == ITEM_MSG_NUMBER) {
						this.msgNumber = ByteUtils.bytesToLong(dataSub);
						if (GlobalConfig.debug) Log.i(TAG, "msgNumber:" + msgNumber);
					} else if (itemType2 == ITEM_MESSAGE) {
						try {
							// If GB2312 is unavailable the exception is only printed, and message
							// keeps its prior value.
							this.message = new String(dataSub, "gb2312");
							if (GlobalConfig.debug) Log.i(TAG, "message:" + message);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
			}

		}
	}
}
