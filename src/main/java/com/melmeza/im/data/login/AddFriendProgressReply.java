/*
 * Decodes a server reply about the progress of a friend request into a target user id, a list-type
 * value, a result code and its text. parse reads the packet header and a group count, then hands
 * both to PacketCodec.decodeGroups. It scans only groups whose id equals LIST_TYPE, and inside
 * them each item's tag decides which field its value bytes fill. The getters return whatever parse
 * left behind, so read them after parse. A field whose tag never appears keeps its default of 0 or
 * null.
 */
package com.melmeza.im.data.login;

import android.util.Log;

import com.melmeza.im.data.codec.PacketCodec;
import com.melmeza.im.data.codec.PacketHeader;
import com.melmeza.im.data.codec.TlvGroup;
import com.melmeza.im.data.codec.TlvItem;
import com.melmeza.im.global.GlobalConfig;
import com.melmeza.im.utils.ByteArrays;
import com.melmeza.im.utils.ByteUtils;

import java.util.List;

public class AddFriendProgressReply {
	private final String tag = AddFriendProgressReply.class.getSimpleName();

	private int dstUserId;
	private short addrListType;
	private short resultCode;
	private String resultMessage;
	
	/**
	 * Group id that marks the group holding this reply's items; groups with any other id are
	 * skipped entirely, whatever they contain.
	 */
	private final int LIST_TYPE = 1027;
	private final short ITEM_DST_USER_ID = 2;
	private final short ITEM_RESULT_CODE = 7;
	private final short ITEM_ADDR_LIST_TYPE = 12;
	
	public int getDstUserId() {
		return dstUserId;
	}

	public short getAddrListType() {
		return addrListType;
	}
	
	public short getResultCode() {
		return resultCode;
	}
	
	public String getResultMessage() {
		return resultMessage;
	}

	/**
	 * Items with unknown tags are ignored. A tag seen twice overwrites the earlier value, so the
	 * last occurrence wins. There is no early return on a zero dataSize here, so decoding always
	 * goes on past the header.
	 */
	public void parse(byte[] response) {

		if(GlobalConfig.debug) {
			Log.i(tag, "添加好友进度返回共：" + response.length + "个字节：");
			ByteArrays.printBytes(response);
		}
		
		PacketHeader packetHeader = PacketCodec.decodePacketHeader(response);
		int dataType = packetHeader.getDataType();
		int dataSize = packetHeader.getDataSize();
		if(GlobalConfig.debug) {
			Log.i(tag, "dataType：" + dataType);
			Log.i(tag, "dataSize：" + dataSize);
		}
		
		// The value read here goes straight to decodeGroups as its second argument, next to the
		// same response array.
		short dataListHead = PacketCodec.readCount(response, false);
		if(GlobalConfig.debug) {
			Log.i(tag, "dataListHead：" + dataListHead);
		}
		
		List<TlvGroup> itemLists = PacketCodec.decodeGroups(response, dataListHead, false);
		for(int i=0; i<itemLists.size(); i++) {
			
			TlvGroup groupInfo = itemLists.get(i);
			if(GlobalConfig.debug) {
				Log.i(tag, "===========itemList " + i + "=============");
			}
			
			int itemListType = groupInfo.getId();
			int itemListEndPos = groupInfo.getLength();
			if(GlobalConfig.debug) {
				Log.i(tag, "itemListType:" + itemListType);
				Log.i(tag, "itemListEndPos:" + itemListEndPos);
			}
			
			List<TlvItem> items;
			if(itemListType == LIST_TYPE) {
			   	 items = groupInfo.getItems();
			   	 for(int j=0; j<items.size(); j++) {
					TlvItem itemInfo = items.get(j);
					if(GlobalConfig.debug) {
						Log.i(tag, "------item " + j + "------");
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
					// The checks form an else-if chain on distinct tags, so each item sets at most
					// one field.
					if(itemType == ITEM_DST_USER_ID) {
						dstUserId = ByteUtils.bytesToInt(itemData);
						if(GlobalConfig.debug) {
							Log.i(tag, "dstUserId:" + dstUserId);
						}
					} else if(itemType == ITEM_RESULT_CODE) {
						// The text is derived as soon as the code is read, so resultCode and
						// resultMessage always come from the same item.
						resultCode = ByteUtils.bytesToUnsignedByte(itemData);
						resultMessage = describeResult(resultCode);
						if(GlobalConfig.debug) {
							Log.i(tag, "resultCode:" + resultCode + resultMessage);
						}
					} else if(itemType == ITEM_ADDR_LIST_TYPE) {
						addrListType = ByteUtils.bytesToUnsignedByte(itemData);
						if(GlobalConfig.debug) {
							Log.i(tag, "addrListType:" + addrListType);
						}
					}
				}
			}
		}
	}

	/**
	 * Maps a result code to display text. Only code 1 has text, so a code of 2 returns null, and
	 * getResultMessage then yields null.
	 */
	private String describeResult(short code) {
		String description = null;
		switch(code) {
		case 1:
			description = "等待对方验证";
			break;
		}
		return description;
	}
}
