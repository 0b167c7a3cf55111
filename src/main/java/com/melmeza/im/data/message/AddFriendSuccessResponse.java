/*
 * Decodes an add-friend response. PacketCodec reads the UDP header, the group count and the TLV
 * groups. parse() then walks each group's items and copies the ones it recognises into the fields
 * behind the getters. Three groups are understood: friend info, group membership and online
 * status. Each has its own tag table, and value bytes are converted by tag alone.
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

/**
 * Holds the result of one add-friend response. Getters return 0 or null for any item the packet
 * did not carry.
 */
public class AddFriendSuccessResponse {
	private final String TAG = AddFriendSuccessResponse.class.getSimpleName();

	/**
	 * Group ids. Item tags below are compared only inside their own group, so tag values may
	 * repeat across groups.
	 */
	private final int TYPE_FRIEND_INFO = 1000;// 用户信息
	
	private final int TYPE_GROUP_INFO = 1025;// 用户所在的组信息
	
	private final int TYPE_FRIEND_STATUS = 1001;// 用户在线状态信息
	
	private int userId;// 用户通讯录ID
	private String nickName;// 用户昵称
	private String signature;// 个性签名
	/**
	 * Read as an unsigned 2-byte value, so it lands in 0..65535 and stays positive in this int.
	 */
	private int faceImage;// 显示图像ID/系统头像ID
	private String customFaceImageId;// 自定义图像ID
	
	private int groupId;// 所在组ID
	
	/**
	 * Read as an unsigned byte into a short, so 0..255; only 2 logs as online.
	 */
	private short userStatus;// 用户在线状态

	public int getUserId() {
		return userId;
	}

	public String getNickName() {
		return nickName;
	}

	public String getSignature() {
		return signature;
	}

	public int getFaceImage() {
		return faceImage;
	}
	
	public String getCustomFaceImageId() {
		return customFaceImageId;
	}

	public int getGroupId() {
		return groupId;
	}

	public short getUserStatus() {
		return userStatus;
	}

	private final short ITEM_USER_ID = 0x01;// 用户通讯录ID
	private final short ITEM_NICK_NAME = 0x02;// 用户昵称
	private final short ITEM_SIGNATURE = 0x03;// 用户个性签名
	private final short ITEM_FACE_IMAGE = 0x0B;// 显示图像ID
	private final short ITEM_CUSTOM_FACE_ID = 0x18;// 自定义图像ID
	
	//用户所在的组信息
	private final short ITEM_GROUP_ID = 0x01;//所在组ID
	
	//用户在线状态信息
	private final short ITEM_USER_STATUS = 0x02;//用户在线状态
	
	/**
	 * The header packet type is logged but never checked. Only the group id decides which fields
	 * are set. A tag that repeats within a group overwrites the earlier value, and a second call
	 * keeps values for tags the new packet lacks.
	 */
	public void parse(byte[] bytes) {
		// All logging in parse is gated by GlobalConfig.debug, so with it off the method only sets
		// fields.
		if (GlobalConfig.debug) Log.i(TAG, "~~~~~~~~~~添加好友成功~~~~~~~~~");
		// 响应包包头
		UdpPacketHeader header = PacketCodec.decodeInfo(bytes);
		// Packet number and type are read only for logging; nothing here ties this response to a
		// request.
		int packetNum = header.getPacketNum(); // 请求响应包序号
		int packetType = header.getPacketType(); // 请求包名
		// The group count read here tells decodeGroups how many groups to take.
		short dataListHead = PacketCodec.readCount(bytes, true); // 包头中的包信息列表条数
		
		if (GlobalConfig.debug) {
			Log.i(TAG, "packetNum：" + packetNum);
			Log.i(TAG, "packetType：" + packetType);
			Log.i(TAG, "dataListHead：" + dataListHead);
		}
		
		// Groups are handled in packet order, so a later group of the same id overwrites fields
		// set by an earlier one.
		List<TlvGroup> itemList = PacketCodec.decodeGroups(bytes, dataListHead, true);
		for (int i = 0; i < itemList.size(); i++) {
			TlvGroup group = itemList.get(i);
			if (GlobalConfig.debug) Log.i(TAG, "===========itemList " + i + "=============");
			int itemListType = group.getId();
			// The group length is only logged; the items come already split by decodeGroups.
			int itemListEndPos = group.getLength();
			if (GlobalConfig.debug) {
				Log.i(TAG, "itemListType:" + itemListType);
				Log.i(TAG, "itemListEndPos:" + itemListEndPos);
			}
			
			// Groups with any other id are skipped without error.
			if (itemListType == TYPE_FRIEND_INFO) {
				List<TlvItem> itemList2 = group.getItems();
				for (int j = 0; j < itemList2.size(); j++) {
					TlvItem mItem = itemList2.get(j);
					if (GlobalConfig.debug) Log.i(TAG, "------item " + j + "------");

					short itemType2 = mItem.getTag(); // 获取项目唯一标识符
					// Data type and length are only logged: the value is converted by tag alone,
					// so a value of unexpected width goes to ByteUtils unchanged.
					short itemDataType2 = mItem.getType(); // 获取数据类型
					int itemDataLength2 = mItem.getLength(); // 获取数据长度
					if (GlobalConfig.debug) {
						Log.i(TAG, "itemType:" + itemType2);
						Log.i(TAG, "itemDataType:" + itemDataType2);
						Log.i(TAG, "itemDataLenth:" + itemDataLength2);
					}
					// Value bytes as decoded, without the tag, type and length.
					byte[] dataSub = mItem.getValue(); // 真实数据
					
					// Tags not listed below, inside this group, are read and logged but otherwise
					// ignored.
					if (itemType2 == ITEM_USER_ID) {
						userId = ByteUtils.bytesToInt(dataSub);
						if (GlobalConfig.debug) Log.i(TAG, "userId:" + userId);
					} else if (itemType2 == ITEM_NICK_NAME) {
						try {
							// Text is decoded as GB2312. If the platform lacks that charset, the
							// stack trace is printed and nickName keeps its previous value, or
							// null.
							nickName = new String(dataSub, "gb2312");
							if (GlobalConfig.debug) Log.i(TAG, "nickName:" + nickName);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else if (itemType2 == ITEM_SIGNATURE) {
						try {
							signature = new String(dataSub, "gb2312");
							if (GlobalConfig.debug) Log.i(TAG, "idioGraph:" + signature);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else if (itemType2 == ITEM_FACE_IMAGE) {
						faceImage = ByteUtils.bytesToUnsignedShort(dataSub);
						if (GlobalConfig.debug) Log.i(TAG, "faceImage:" + faceImage);
					} else if (itemType2 == ITEM_CUSTOM_FACE_ID) {
						try {
							// Custom image ids are decoded as GB2312 text like the nickname, while
							// faceImage above is numeric.
							customFaceImageId = new String(dataSub, "gb2312");
							if (GlobalConfig.debug) Log.i(TAG, "customFaceImageId:" + customFaceImageId);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
			} else if (itemListType == TYPE_GROUP_INFO) {
				// Group membership carries only the group id; any other tag in this group is
				// logged and dropped.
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
					
					// ITEM_GROUP_ID equals ITEM_USER_ID (0x01). They stay apart only because this
					// check runs inside the TYPE_GROUP_INFO branch, so moving it out of the branch
					// would mix the two.
					if (itemType2 == ITEM_GROUP_ID) {
						groupId = ByteUtils.bytesToInt(dataSub);
						if (GlobalConfig.debug) Log.i(TAG, "groupId:" + groupId);
					} 
				}
			} else if (itemListType == TYPE_FRIEND_STATUS) {
				// In the status group only ITEM_USER_STATUS is kept.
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
					
					// ITEM_USER_STATUS equals ITEM_NICK_NAME (0x02). It is matched only inside the
					// TYPE_FRIEND_STATUS group.
					if (itemType2 == ITEM_USER_STATUS) {
						userStatus = ByteUtils.bytesToUnsignedByte(dataSub);
						// 状态值 2 表示在线
						if (GlobalConfig.debug) Log.i(TAG, "userStatus:" + userStatus + (userStatus == 2 ? "在线" : "不在线"));
					} 
				}
			}
		}
	}
}
