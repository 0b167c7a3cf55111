/*
 * Decodes one friend's record from a server reply: user id, the group id the friend belongs to, a
 * status value and a description. parse returns early when the header's dataSize is 0, leaving
 * every field at its default. Otherwise it decodes the groups, reads only the group whose id is
 * LIST_TYPE, and sets the field matching each item's tag. The getters return these fields after
 * parse.
 */
package com.melmeza.im.data.login;

import android.util.Log;

import com.melmeza.im.data.codec.PacketCodec;
import com.melmeza.im.data.codec.PacketHeader;
import com.melmeza.im.data.codec.TlvGroup;
import com.melmeza.im.data.codec.TlvItem;
import com.melmeza.im.global.GlobalConfig;
import com.melmeza.im.utils.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class FriendInfoReply {
	private final String tag = FriendInfoReply.class.getSimpleName();

	private int userId;
	private int groupId;
	private short userStatus;
	private String userDesc;
	
	/**
	 * Only the group with this id is read; its tags 2 to 5 fill the four fields.
	 */
	private final int LIST_TYPE = 1058;
	private final short ITEM_USER_ID = 2;
	private final short ITEM_GROUP_ID = 3;
	private final short ITEM_USER_STATUS = 4;
	private final short ITEM_USER_DESC = 5;
	private final short ITEM_RESERVED_1 = 1;
	private final short ITEM_RESERVED_2 = 2;
	
	public int getUserId() {
		return userId;
	}

	public int getGroupId() {
		return groupId;
	}
	
	public short getUserStatus() {
		return userStatus;
	}
	
	public String getUserDesc() {
		return userDesc;
	}

	public void parse(byte[] response) {

		if(GlobalConfig.debug) {
			Log.i(tag, "~~~~~~~~~~加载一个好友~~~~~~~~~~");
		}
		
		PacketHeader packetHeader = PacketCodec.decodePacketHeader(response);
		int dataType = packetHeader.getDataType();
		int dataSize = packetHeader.getDataSize();
		
		if(GlobalConfig.debug) {
			Log.i(tag, "dataType：" + dataType);
			Log.i(tag, "dataSize：" + dataSize);
		}
		
		// An empty body leaves userId and groupId at 0, userStatus at 0 and userDesc null.
		if(dataSize == 0) {
			return;
		}
		
		// The value read here is passed unchanged to decodeGroups along with the response.
		short dataListHead = PacketCodec.readCount(response, false);
		if(GlobalConfig.debug) {
			Log.i(tag, "dataListHead：" + dataListHead);
		}
		
		List<TlvGroup> itemLists = PacketCodec.decodeGroups(response, dataListHead, false);
		for(int i=0; i<itemLists.size(); i++) {
			
			TlvGroup groupInfo = itemLists.get(i);
			if(GlobalConfig.debug) {
				Log.i(tag, "=====itemList " + i + "=====");
			}
			
			int itemListType = groupInfo.getId();
			int itemListEndPos = groupInfo.getLength();
			if(GlobalConfig.debug) {
				Log.i(tag, "itemListType:" + itemListType);
				Log.i(tag, "itemListEndPos:" + itemListEndPos);
			}
			
			List<TlvItem> items = groupInfo.getItems();
			if(itemListType == LIST_TYPE) {
			   	 for(int j=0; j<items.size(); j++) {
					TlvItem itemInfo = items.get(j);
					if(GlobalConfig.debug) {
						Log.i(tag, "-----item " + j + "-----");
					}
					
					short itemType = itemInfo.getTag();
					short itemDataType = itemInfo.getType();
					int itemDataLenth = itemInfo.getLength();
					if(GlobalConfig.debug) {
						Log.i(tag, "itemType:" + itemType);
						Log.i(tag, "itemDataType:" + itemDataType);
						Log.i(tag, "itemDataLenth:" + itemDataLenth);
					}
					
					byte[] itemData = itemInfo.getValue();
					// The checks are an else-if chain on distinct tags, so each item sets at most
					// one field. A repeated tag overwrites the earlier value.
					if(itemType == ITEM_USER_ID) {
						userId = ByteUtils.bytesToInt(itemData);
						if(GlobalConfig.debug) {
							Log.i(tag, "userId:" + userId);
						}
					} else if(itemType == ITEM_GROUP_ID) {
						groupId = ByteUtils.bytesToInt(itemData);
						if(GlobalConfig.debug) {
							Log.i(tag, "groupId:" + groupId);
						}
					} else if(itemType == ITEM_USER_STATUS) {
						// Status comes from bytesToUnsignedByte, unlike the two ids above, which
						// use bytesToInt.
						userStatus = ByteUtils.bytesToUnsignedByte(itemData);
						if(GlobalConfig.debug) {
							Log.i(tag, "userStatus:" + userStatus);
						}
					} else if(itemType == ITEM_USER_DESC) {
						try {
							// The description is decoded as GB2312. If that charset is
							// unsupported, the trace is printed and userDesc keeps its prior
							// value.
							userDesc = new String(itemData, "gb2312");
							if(GlobalConfig.debug) {
								Log.i(tag, "userDesc:" + userDesc);
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
}
