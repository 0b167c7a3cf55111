/*
 * Decodes a server reply confirming that a friend group was added, keeping the new group's id, its
 * name and a list-type value. parse reads the header and a group count, decodes the TLV groups,
 * and looks only at the group whose id is LIST_TYPE. Each item there is matched by tag to the one
 * field it fills. Fields whose tag is absent stay 0 or null, and the getters expose them after
 * parse.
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

import java.io.UnsupportedEncodingException;
import java.util.List;

public class AddGroupSuccessReply {
	private final String tag = AddGroupSuccessReply.class.getSimpleName();
	
	private int groupId;
	private String groupName;
	
	private short addrListType;
	
	/**
	 * Shares group id 1025 with the failure reply; here tag 1 carries the new group id where the
	 * failure reply instead reports an error code under tag 5.
	 */
	private final int LIST_TYPE = 1025;

	private final short ITEM_GROUP_ID = 1;
	private final short ITEM_GROUP_NAME = 4;
	private final short ITEM_ADDR_LIST_TYPE = 6;

	public int getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}
	
	public short getAddrListType() {
		return addrListType;
	}
	
	public void parse(byte[] response) {

		if(GlobalConfig.debug) {
			Log.i(tag, "添加好友分组成功返回共：" + response.length + "个字节：");
			ByteArrays.printBytes(response);
		}
		
		PacketHeader packetHeader = PacketCodec.decodePacketHeader(response);
		int dataType = packetHeader.getDataType();
		int dataSize = packetHeader.getDataSize();
		
		if(GlobalConfig.debug) {
			Log.i(tag, "dataType：" + dataType);
			Log.i(tag, "dataSize：" + dataSize);
		}
		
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
					// Names are GB2312 bytes. On an unsupported charset the stack trace is printed
					// and groupName is left unchanged.
					if(itemType == ITEM_GROUP_NAME) {
						try {
							groupName = new String(itemData, "gb2312");
							if(GlobalConfig.debug) {
								Log.i(tag, "groupName:" + groupName);
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else if(itemType == ITEM_GROUP_ID) {
						// The id is decoded with bytesToInt, while the list-type tag below uses
						// bytesToUnsignedByte, so the two tags are read by different helpers.
						groupId = ByteUtils.bytesToInt(itemData);
						if(GlobalConfig.debug) {
							Log.i(tag, "groupId:" + groupId);
						}
					} else if(itemType == ITEM_ADDR_LIST_TYPE) {
						// If this tag appears more than once, the last value read is the one kept.
						addrListType = ByteUtils.bytesToUnsignedByte(itemData);
						if(GlobalConfig.debug) {
							Log.i(tag, "addrListType:" + addrListType);
						}
					}
				}
			}
		}
	}
}
