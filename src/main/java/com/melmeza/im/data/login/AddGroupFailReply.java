/*
 * Decodes a server reply saying that adding a friend group failed, keeping the group name, a
 * numeric error code with its text, and a list-type value. parse reads the header and the group
 * count, decodes the TLV groups, keeps only the group whose id is LIST_TYPE, and dispatches that
 * group's items by tag. The error text is looked up from the code the moment the code is read.
 * Results live in plain fields that the getters read back after parse returns.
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

public class AddGroupFailReply {
	private final String tag = AddGroupFailReply.class.getSimpleName();
	
	private String groupName;
	private short errorCode;
	private String errorMessage;
	
	private short addrListType;
	
	/**
	 * Group id 1025 is also used by the success reply and the group-list reply. The item tags
	 * below mean what they mean here only inside this group.
	 */
	private final int LIST_TYPE = 1025;

	private final short ITEM_GROUP_NAME = 4;
	private final short ITEM_ERROR_CODE = 5;
	private final short ITEM_ADDR_LIST_TYPE = 6;
	
	/**
	 * These are final with literal initializers, which makes them constant expressions. That is
	 * what lets describeError use them as switch case labels; without final the switch would not
	 * compile.
	 */
	private final short ERR_SERVER_FAILED = 20;
	private final short ERR_SERVER_BUSY = 21;
	private final short ERR_SERVER_UNKNOWN_CODE = 22;
	private final short ERR_COMMAND_OVER_LIMIT = 23;
	private final short ERR_PARAM = 24;
	private final short ERR_SERVER_TIMEOUT = 25;

	public String getGroupName() {
		return groupName;
	}

	public short getErrorCode() {
		return errorCode;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	public short getAddrListType() {
		return addrListType;
	}
	
	public void parse(byte[] response) {

		if(GlobalConfig.debug) {
			Log.i(tag, "添加好友分组失败返回共：" + response.length + "个字节：");
			ByteArrays.printBytes(response);
		}
		
		PacketHeader packetHeader = PacketCodec.decodePacketHeader(response);
		int dataType = packetHeader.getDataType();
		int dataSize = packetHeader.getDataSize();
		
		if(GlobalConfig.debug) {
			Log.i(tag, "dataType：" + dataType);
			Log.i(tag, "dataSize：" + dataSize);
		}
		
		// The count read here is passed unchanged to decodeGroups along with the response.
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
			// Groups with any other id are skipped, so the three fields keep their previous values
			// for them.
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
					if(itemType == ITEM_GROUP_NAME) {
						try {
							// Group names are decoded as GB2312. If the runtime lacks that
							// charset, the exception is printed and groupName keeps its earlier
							// value, which is null on a first parse.
							groupName = new String(itemData, "gb2312");
							if(GlobalConfig.debug) {
								Log.i(tag, "groupName:" + groupName);
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else if(itemType == ITEM_ERROR_CODE) {
						// The message is derived right after the code, so one item refreshes both
						// errorCode and errorMessage together.
						errorCode = ByteUtils.bytesToUnsignedByte(itemData);
						errorMessage = describeError(errorCode);
						if(GlobalConfig.debug) {
							Log.i(tag, "errorCode:" + errorCode + errorMessage);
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
	 * Returns text for codes 20 to 25 only; any other code, for example 19, gives null. The last
	 * case needs no break because nothing follows it in the switch.
	 */
	private String describeError(short code) {
		String description = null;
		switch(code) {
		case ERR_SERVER_FAILED:
			description = "服务器处理失败";
			break;
		case ERR_SERVER_BUSY:
			description = "服务器忙";
			break;
		case ERR_SERVER_UNKNOWN_CODE:
			description = "服务器未知代码";
			break;
		case ERR_COMMAND_OVER_LIMIT:
			description = "发送的指令超过1条";
			break;
		case ERR_PARAM:
			description = "参数错误";
			break;
		case ERR_SERVER_TIMEOUT:
			description = "服务器响应超时";
		}
		return description;
	}
}
