/*
 * Decodes an incoming add-to-address-list request packet into the read-only fields below. parse
 * reads the header only for logging, asks PacketCodec for the group count, and decodes that many
 * TLV groups. It then fills fields only from items inside groups whose id is 1027, skipping every
 * other group. Each recognised item tag maps to one field and unknown tags are ignored. A field
 * whose item is absent keeps its earlier value, so one instance holds the result of one packet.
 */
package com.melmeza.im.data.message;

import android.util.Log;

import com.melmeza.im.data.codec.PacketCodec;
import com.melmeza.im.data.codec.TlvGroup;
import com.melmeza.im.data.codec.TlvItem;
import com.melmeza.im.data.codec.UdpPacketHeader;
import com.melmeza.im.global.GlobalConfig;
import com.melmeza.im.utils.ByteArrays;
import com.melmeza.im.utils.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class AddFriendRequest {
	private final String TAG = AddFriendRequest.class.getSimpleName();

	/**
	 * Group id whose items carry the request; parse compares it with TlvGroup.getId and ignores
	 * groups with any other id.
	 */
	private final int TYPE_REQUEST_LIST = 1027;// 对方请求添加为好友信息
	
	private int srcUserId; // 请求方通讯录ID
	private String validateInfo; // 来自请求方的验证信息
	private long listId; // 保留
	private int validateId; // 保留
	private String requestDateTime; // 请求时间
	/**
	 * Stored as decoded; parse does not check that the byte is one of the three listed settings,
	 * so any other value passes through unchanged.
	 */
	private short allowDstUserAddMe; // 0：不允许； 1：按系统默认设置； 2：允许
	private short addrListType; // 通讯录类型

	public int getSrcUserId() {
		return srcUserId;
	}

	public String getValidateInfo() {
		return validateInfo;
	}

	public long getListId() {
		return listId;
	}

	public int getValidateId() {
		return validateId;
	}

	public String getRequestDateTime() {
		return requestDateTime;
	}

	public short getAllowDstUserAddMe() {
		return allowDstUserAddMe;
	}

	public short getAddrListType() {
		return addrListType;
	}

	/**
	 * Item tags matched against TlvItem.getTag inside a 1027 group; a tag not listed here falls
	 * through every branch and is skipped.
	 */
	private final short ITEM_SRC_USER_ID = 0x01;// 请求方通讯录ID
	private final short ITEM_VALIDATE_INFO = 0x04;// 来自请求方的验证信息
	private final short ITEM_LIST_ID = 0x05;// 保留
	private final short ITEM_VALIDATE_ID = 0x06;// 保留
	private final short ITEM_REQUEST_TIME = 0x0A;// 请求时间
	private final short ITEM_ALLOW_ADD_ME = 0x0B;//   0：不允许； 1：按系统默认设置； 2：允许
	private final short ITEM_ADDR_LIST_TYPE = 0x0C;// 通讯录类型
	
	/**
	 * Fills this object instead of returning a result. The packet type is only logged, never
	 * checked, so a packet of any type is accepted as long as it holds a 1027 group.
	 */
	public void parse(byte[] bytes) {
		if (GlobalConfig.debug) Log.i(TAG, "收到通讯录添加请求共：" + bytes.length + "个字节：");
		if (GlobalConfig.debug) ByteArrays.printBytes(bytes);
		
		UdpPacketHeader header = PacketCodec.decodeInfo(bytes);
		int packetNum = header.getPacketNum(); // 请求响应包序号
		int packetType = header.getPacketType(); // 请求包名
		if (GlobalConfig.debug) {
			Log.i(TAG, "packetNum：" + packetNum);
			Log.i(TAG, "packetType：" + packetType);
		}
		
		// The same true flag is passed to decodeGroups below, and the count read here bounds how
		// many groups that call decodes.
		short dataListHead = PacketCodec.readCount(bytes, true); // 包头中的包信息列表条数

		if (GlobalConfig.debug) Log.i(TAG, "dataListHead：" + dataListHead);
		
		List<TlvGroup> itemList = PacketCodec.decodeGroups(bytes, dataListHead, true);
		for (int i = 0; i < itemList.size(); i++) {
			TlvGroup group = itemList.get(i);
			if (GlobalConfig.debug) Log.i(TAG, "===========itemList " + i + "=============");
			int itemListType = group.getId();
			// Used only for logging; the group length does not limit the item loop, which runs
			// over getItems.
			int itemListEndPos = group.getLength();
			if (GlobalConfig.debug) {
				Log.i(TAG, "itemListType:" + itemListType);
				Log.i(TAG, "itemListEndPos:" + itemListEndPos);
			}
			
			if (itemListType == TYPE_REQUEST_LIST) {
				List<TlvItem> itemList2 = group.getItems();
				for (int j = 0; j < itemList2.size(); j++) {
					TlvItem mItem = itemList2.get(j);
					if (GlobalConfig.debug) Log.i(TAG, "------item " + j + "------");

					short itemType2 = mItem.getTag(); // 获取项目唯一标识符
					short itemDataType2 = mItem.getType(); // 获取数据类型
					int itemDataLength2 = mItem.getLength(); // 获取数据长度
					if (GlobalConfig.debug) {
						Log.i(TAG, "itemType:" + itemType2);
						Log.i(TAG, "itemDataType:" + itemDataType2);
						Log.i(TAG, "itemDataLenth:" + itemDataLength2);
					}
					byte[] dataSub = mItem.getValue(); // 真实数据
					
					// If the same tag appears twice in the group, the later item overwrites the
					// value from the earlier one.
					if (itemType2 == ITEM_SRC_USER_ID) {
						srcUserId = ByteUtils.bytesToInt(dataSub);
						if (GlobalConfig.debug) Log.i(TAG, "srcUserId:" + srcUserId);
					} else if (itemType2 == ITEM_VALIDATE_INFO) {
						try {
							// Text is decoded as GB2312; if the runtime lacks that charset the
							// exception is only printed and validateInfo keeps its previous value,
							// null if never set.
							validateInfo = new String(dataSub, "gb2312");
							if (GlobalConfig.debug) Log.i(TAG, "userValidateInfo:" + validateInfo);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else if (itemType2 == ITEM_LIST_ID) {
						listId = ByteUtils.bytesToLong(dataSub);
						if (GlobalConfig.debug) Log.i(TAG, "listId:" + listId);
					} else if (itemType2 == ITEM_VALIDATE_ID) {
						validateId = ByteUtils.bytesToInt(dataSub);
						if (GlobalConfig.debug) Log.i(TAG, "validateId:" + validateId);
					} else if (itemType2 == ITEM_REQUEST_TIME) {
						// The value must hold at least seven bytes: two for the year, then one
						// each for month, day, hour, minute and second. A shorter value throws
						// ArrayIndexOutOfBoundsException out of parse, keeping any fields already
						// set.
						int year = ByteUtils.bytesToUnsignedShort(ByteArrays.subBytes(dataSub, 0, 2)); // 请求时间
						short month = ByteUtils.bytesToUnsignedByte(new byte[] {dataSub[2]});
						short day = ByteUtils.bytesToUnsignedByte(new byte[] {dataSub[3]});
						short hour = ByteUtils.bytesToUnsignedByte(new byte[] {dataSub[4]});
						short minute = ByteUtils.bytesToUnsignedByte(new byte[] {dataSub[5]});
						short second = ByteUtils.bytesToUnsignedByte(new byte[] {dataSub[6]});
						
						// Zero-padded into fixed-width text, e.g. a year of 987 and a month of 3
						// become "0987-03"; the parts are never checked to form a real calendar
						// time.
						requestDateTime = String.format("%04d", year) + "-" + String.format("%02d", month) + "-" + String.format("%02d", day) + " "
								 + String.format("%02d", hour) + ":" + String.format("%02d", minute) + ":" + String.format("%02d", second);
						if (GlobalConfig.debug) Log.i(TAG, "requestDateTime:" + requestDateTime);
					} else if (itemType2 == ITEM_ALLOW_ADD_ME) {
						allowDstUserAddMe = ByteUtils.bytesToUnsignedByte(dataSub);
						if (GlobalConfig.debug) Log.i(TAG, "allowDstUserAddMe:" + allowDstUserAddMe);
					} else if (itemType2 == ITEM_ADDR_LIST_TYPE) {
						addrListType = ByteUtils.bytesToUnsignedByte(dataSub);
						if (GlobalConfig.debug) Log.i(TAG, "addrListType:" + addrListType);
					}
				}
			}
		}
	}
}
