/*
 * Decodes the friend group list into two parallel lists, one of group ids and one of group names.
 * parse returns early on an empty body and keeps only groups whose id is LIST_TYPE. It appends
 * each tag 1 item to groupIds and each tag 4 item to groupNames, in the order they arrive. The
 * getters hand out the live lists themselves, so callers also see any later appends.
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
import java.util.ArrayList;
import java.util.List;

public class FriendGroupListReply {
	private final String tag = FriendGroupListReply.class.getSimpleName();
	
	private List<Integer> groupIds;
	private List<String> groupNames;
	
	private final int LIST_TYPE = 1025;
	private final short ITEM_GROUP_ID = 1;
	private final short ITEM_GROUP_NAME = 4;
	
	/**
	 * The lists are created once here and never cleared, so calling parse twice on one instance
	 * appends the second reply after the first.
	 */
	public FriendGroupListReply()
	{
		groupIds = new ArrayList<Integer>();
		groupNames = new ArrayList<String>();
	}

	public List<Integer> getGroupIds() {
		return groupIds;
	}

	public List<String> getGroupNames() {
		return groupNames;
	}

	public void parse(byte[] response) {

		if(GlobalConfig.debug) {
			Log.i(tag, "~~~~~~~~~~返回好友分组~~~~~~~~~~~~");
		}
		
		PacketHeader packetHeader = PacketCodec.decodePacketHeader(response);
		int dataType = packetHeader.getDataType();
		int dataSize = packetHeader.getDataSize();
		
		if(GlobalConfig.debug) {
		    Log.i(tag, "dataType：" + dataType);
		    Log.i(tag, "dataSize：" + dataSize);
			}
		
		// With dataSize 0 both lists stay empty, since nothing after the header is read.
		if(dataSize == 0) {
			return;
		}
		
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
					// Pairing is by index, which assumes each group yields exactly one id and one
					// name. For example, ids [5, 9] with names ["A", "B"] map 5 to A and 9 to B.
					if(itemType == ITEM_GROUP_ID) {
						int groupId = ByteUtils.bytesToInt(itemData);
						if(GlobalConfig.debug) {
							Log.i(tag, "groupId:" + groupId);
						}
						groupIds.add(groupId);
					} else if(itemType == ITEM_GROUP_NAME) {
						try {
							// A name whose decoding throws is not added, so groupNames would then
							// hold fewer entries than groupIds.
							String groupName = new String(itemData, "gb2312");
							if(GlobalConfig.debug) {
								Log.i(tag, "groupName:" + groupName);
							}
							groupNames.add(groupName);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
}
