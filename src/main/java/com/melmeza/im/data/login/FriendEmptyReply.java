/*
 * Decodes the reply sent when the friend list is empty, extracting a single result code. parse
 * stops right after the header when its dataSize is 0, leaving resultCode at 0. Otherwise it
 * decodes the groups, looks only at the group whose id is LIST_TYPE, and reads tag 1 from it.
 * Debug output here goes to standard output rather than the Android log.
 */
package com.melmeza.im.data.login;

import com.melmeza.im.data.codec.PacketCodec;
import com.melmeza.im.data.codec.PacketHeader;
import com.melmeza.im.data.codec.TlvGroup;
import com.melmeza.im.data.codec.TlvItem;
import com.melmeza.im.global.GlobalConfig;
import com.melmeza.im.utils.ByteUtils;

import java.util.List;

public class FriendEmptyReply {
	
	private short resultCode;

	private final int LIST_TYPE = 1039;
	private final short ITEM_RESULT_CODE = 1;
	public final short maxFriends = 100;
	
	public short getResultCode() {
		return resultCode;
	}
	

	public void parse(byte[] response) {

		if(GlobalConfig.debug) {
			System.out.println("~~~~~~~~~~好友为空~~~~~~~~~~");
		}
		
		PacketHeader packetHeader = PacketCodec.decodePacketHeader(response);
		int dataType = packetHeader.getDataType();
		int dataSize = packetHeader.getDataSize();
		
		if(GlobalConfig.debug) {
			System.out.println("dataType：" + dataType);
			System.out.println("dataSize：" + dataSize);
		}
		
		// Returning here skips the count and group decoding whenever the header reports an empty
		// body; callers then read resultCode as 0.
		if(dataSize == 0) {
			return;
		}
		
		short dataListHead = PacketCodec.readCount(response, false);
		if(GlobalConfig.debug) {
			System.out.println("dataListHead：" + dataListHead);
		}
		
		List<TlvGroup> itemLists = PacketCodec.decodeGroups(response, dataListHead, false);
		for(int i=0; i<itemLists.size(); i++) {
			
			TlvGroup groupInfo = itemLists.get(i);
			if(GlobalConfig.debug) {
				System.out.println("=====itemList " + i + "=====");
			}
			
			int itemListType = groupInfo.getId();
			int itemListEndPos = groupInfo.getLength();
			if(GlobalConfig.debug) {
				System.out.println("itemListType:" + itemListType);
				System.out.println("itemListEndPos:" + itemListEndPos);
			}
			
			// Items are fetched for every group, but they are used only when the group's id
			// matches LIST_TYPE.
			List<TlvItem> items = groupInfo.getItems();
			if(itemListType == LIST_TYPE) {
			   	 for(int j=0; j<items.size(); j++) {
					TlvItem itemInfo = items.get(j);
					if(GlobalConfig.debug) {
						System.out.println("-----item " + j + "-----");
					}
					
					short itemType = itemInfo.getTag();
					short itemDataType = itemInfo.getType();
					int itemDataLenth = itemInfo.getLength();
					if(GlobalConfig.debug) {
						System.out.println("itemType:" + itemType);
						System.out.println("itemDataType:" + itemDataType);
						System.out.println("itemDataLenth:" + itemDataLenth);
					}
					
					byte[] itemData = itemInfo.getValue();
					// Any other tag is ignored. If several items carry tag 1, the last one's value
					// is the one kept.
					if(itemType == ITEM_RESULT_CODE) {
						resultCode = ByteUtils.bytesToUnsignedByte(itemData);
						if(GlobalConfig.debug) {
							System.out.println("resultCode:" + resultCode);
						}
					}
				}
			}
		}
	}
}
